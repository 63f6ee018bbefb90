package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server, which cannot be had (not the real one): the PHP endpoints at
 * https://&lt;host&gt;/gcm_server_php/&lt;NAME&gt;.php on port 443 and, in {@link Presence}, the socket.io presence
 * service on port 7610. The app's hosts reach it through stubs/server/hosts and its TLS certificate through
 * stubs/server/truststore.p12 (README.md). It keeps users, blocks, rooms, posts, media, credits, purchases,
 * subscriptions and notifications in memory and answers in the forms the app's code reads. Where the real server
 * sends an FCM data message to a token, this one keeps it in an outbox per token ({@link #takePushes}). Nothing that
 * Google would have to confirm passes: purchases (unless a test calls {@link #setPaid}), device attestation, reCAPTCHA.
 * Created rooms and posts need no review here.
 */
public class StubServer {

    static final String PHP = "/gcm_server_php/", PASS = "changeit";
    static final ObjectMapper JSON = new ObjectMapper();
    static final int PAGE = 30;
    // getMyAllConfig: the app's own defaults (the static initialisers of GCMIntentService)
    static final Object[] CONFIG = {"INT_ADS_SHCNT_FB_MED_CA_COUNT", 2, "INT_ADS_ENTER_ROOM_ACTIVITY_COUNT", 1,
            "INT_ADS_ENTER_USER_ROOM_ACTIVITY_COUNT", 2, "INT_ADS_OTHER_UTIL_COUNT", 1, "INT_ADS_AUD_SHR_COUNT", 2,
            "INT_ADS_PST_SHR_COUNT", 1, "MAX_REP_MSG_COUNT", 5, "MAX_REP_MSG_COUNT_ROOM", 5, "checkForDeviceIntegrity", 1,
            "blockNotIntegratedDevices", 1, "blockFalseTrue", 0, "blockTrueFalse", 0, "blockFalseFalse", 0,
            "onlineofflinecheck", 0, "multiaccountblock", 0, "SERVER_CALLS_MAX_ATTEMPTS", 5,
            "SERVER_CALLS_BACKOFF_MILLI", 2000, "ENABLE_READREPORT_PP", 1, "ENABLE_READREPORT_PP_READ", 1,
            "ENABLE_READREPORT_BROADCAST", 1, "CHECK_PLAYSTORE_INSTALL", 1, "VOLLEY_TIMEOUT", 60000,
            "WAITINTERSTETIALADTIME", 3000, "ENABLE_INTENT_AD_CA", 1, "ENABLE_INTENT_AD_RA", 1, "ENABLE_INTENT_AD_URA", 1,
            "ENABLE_INTENT_AD_PA", 1, "MSG_FRAGMENT_NATIVEAD_STPS", 20};
    static final String[] USER = {"name", "gender", "age", "email", "gcm_regid", "LocLong", "LocLat", "avatar",
            "sub_status", "rank", "activitylevel", "device_id"};
    // subscription product (before _monthly/_weekly) -> the service it pays for
    static final String[][] SERVICES = {{"pinned_at_top_list", "pinmeattop"}, {"hide_me_from_list", "hidemefromthelist"},
            {"noads", "noads"}, {"display_countries", "displaycountries"}, {"notify_when_online", "notifywhenonline"},
            {"search_in_all_lists", "searchinalllist"}};
    // request fields that stay out of the pushes relayed from a request
    static final Set<String> NOT_PUSHED = Set.of("encoded_string", "image_name", "audio_name", "video_name", "msg", "emo",
            "emotype", "destRegID", "regid", "versionCode");

    interface Handler {
        Object handle(Map<String, String> p) throws Exception;
    }

    static StubServer shared;

    final int port;
    final Presence presence;
    final Map<String, Handler> handlers = new HashMap<>();
    final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    final Set<String> paid = new HashSet<>();
    int seq, tick, userRoomSeq;
    HttpsServer https;
    ExecutorService pool;

    public StubServer(int port, int ioPort) {
        this.port = port;
        presence = new Presence(this, ioPort);
        routes();
        reset();
    }

    /** The one server of this JVM on ports 443 and 7610, started at the first call and emptied at each. */
    public static synchronized StubServer shared() throws Exception {
        if (shared == null) {
            // a copy of this class in another class loader (another Robolectric sandbox) gives the ports back
            Object other = System.getProperties().get("stubserver.stop");
            if (other instanceof Runnable) ((Runnable) other).run();
            shared = new StubServer(Integer.getInteger("stubserver.port", 443), Integer.getInteger("stubserver.ioPort", 7610));
            shared.start();
            StubServer started = shared;
            System.getProperties().put("stubserver.stop", (Runnable) () -> started.stop());
        }
        shared.reset();
        return shared;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                args.length > 1 ? Integer.parseInt(args[1]) : 7610);
        server.start();
        System.out.println("stand-in server: https on 127.0.0.1:" + server.port + ", socket.io on 127.0.0.1:" + server.presence.port);
    }

    public synchronized void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("stubserver.dir", "stubs/server"), "server.p12"))) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        https.start();
        presence.start();
    }

    public synchronized void stop() {
        if (https == null) return;
        presence.stop();
        https.stop(0);
        pool.shutdownNow();
        https = null;
        if (shared == this) shared = null;
    }

    /** Forgets everything stored; the three public rooms stay. */
    public synchronized void reset() {
        tables.clear();
        synchronized (outbox) {
            outbox.clear();
        }
        paid.clear();
        seq = 10;
        userRoomSeq = 499;
        for (String[] r : new String[][]{{"1", "mainroom"}, {"3", "cleanchat"}, {"4", "adultchat"}})
            add("rooms", "kind", "r", "id", r[0], "roomname", r[1], "roomiconid", r[0]);
        presence.reset();
    }

    // ---- what the real server's operators and Google Play do; tests call these

    /** Google Play confirms the purchase with this token: verifyNew / verifySub_new accept it. */
    public synchronized void setPaid(String purchaseToken) {
        paid.add(purchaseToken);
    }

    public synchronized void addAdmin(String email) {
        add("admins", "email", email);
    }

    public synchronized void addRoomAdmin(String roomid, String email) {
        add("roomadmins", "kind", "r", "room", roomid, "email", email);
    }

    /** Lets email send images to the public room roomid. */
    public synchronized void authorizeRoomImages(String roomid, String email) {
        add("imageauth", "kind", "r", "room", roomid, "email", email);
    }

    public synchronized String addNotification(String lang, String content, String mediaType, String mediaBase64) {
        String id = id();
        add("notifications", "id", id, "lang", lang, "content", content, "created_at", now(0),
                "notification_media", mediaType, "media", mediaBase64);
        return id;
    }

    public synchronized String addDailyDeal(String lang, String content, String validTill, boolean active) {
        String id = String.valueOf(find("deals", "lang", lang).size() + 1); // the app maps deals 1-3 to its offers
        add("deals", "id", id, "lang", lang, "content", content, "valid_till", validTill, "active", active ? "1" : "0");
        return id;
    }

    /** The FCM data messages sent to token since the last call, oldest first. */
    public List<Map<String, String>> takePushes(String token) {
        synchronized (outbox) {
            List<Map<String, String>> l = outbox.remove(token);
            return l == null ? new ArrayList<>() : l;
        }
    }

    // ---- HTTP

    void serve(HttpExchange x) {
        int code = 200;
        byte[] out;
        try {
            Map<String, String> p = params(x);
            Object r;
            synchronized (this) {
                r = answer(x.getRequestURI().getPath(), p);
            }
            if (r == null) code = 404;
            out = r == null ? new byte[0] : r instanceof byte[] ? (byte[]) r
                    : (r instanceof String ? (String) r : JSON.writeValueAsString(r)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(out);
            }
        } catch (Exception ignored) {
        }
    }

    Object answer(String path, Map<String, String> p) throws Exception {
        if (path.equals("/recaptcha/api/siteverify")) // Google's check; no answer can be checked here
            return obj("success", false, "error-codes", List.of("invalid-input-response"));
        if (path.startsWith(PHP + "PostsMedia/WW/mp4/")) {
            Map<String, String> post = one("posts", "id", path.substring(path.lastIndexOf('/') + 1).replace(".mp4", ""));
            return post == null ? null : Base64.getMimeDecoder().decode(one("media", "id", post.get("media")).get("data"));
        }
        Handler h = path.startsWith(PHP) && path.endsWith(".php") ? handlers.get(path.substring(PHP.length(), path.length() - 4)) : null;
        return h == null ? null : h.handle(p);
    }

    static Map<String, String> params(HttpExchange x) throws Exception {
        Map<String, String> p = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.trim().startsWith("{")) // JSON requests, whatever their Content-Type says
            JSON.readTree(body).fields().forEachRemaining(e -> p.put(e.getKey(),
                    e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString()));
        else form(body, p);
        return p;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- storage: tables of rows of strings

    List<Map<String, String>> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    static Map<String, String> row(String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    List<Map<String, String>> find(String table, String... kv) {
        Set<Map.Entry<String, String>> w = row(kv).entrySet();
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : t(table)) if (r.entrySet().containsAll(w)) l.add(r);
        return l;
    }

    Map<String, String> one(String table, String... kv) {
        List<Map<String, String>> l = find(table, kv);
        return l.isEmpty() ? null : l.get(0);
    }

    Map<String, String> add(String table, String... kv) {
        Map<String, String> r = row(kv);
        t(table).add(r);
        return r;
    }

    void del(String table, String... kv) {
        t(table).removeAll(find(table, kv));
    }

    static List<Map<String, Object>> pick(List<Map<String, String>> rows, String... keys) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, String> r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) // "out=in" renames
                m.put(keys[i].split("=")[0], r.getOrDefault(keys[i].substring(keys[i].indexOf('=') + 1), ""));
            l.add(m);
        }
        return l;
    }

    static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    String id() {
        return String.valueOf(++seq);
    }

    static String now(long plusMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + plusMillis));
    }

    void on(String name, Handler h) {
        handlers.put(name, h);
    }

    // ---- users, bans, blocks, presence

    Map<String, String> user(String email) {
        return one("users", "email", email);
    }

    Map<String, Object> userJson(Map<String, String> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : USER) m.put(k, u.getOrDefault(k, ""));
        m.put("age", num(u.getOrDefault("age", "")));
        return m;
    }

    List<Map<String, Object>> users(List<Map<String, String>> rows) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, String> r : rows) {
            Map<String, String> u = user(r.get("email"));
            Map<String, Object> j = userJson(u == null ? r : u);
            if (r.containsKey("blocker")) j.put("blockername", name(r.get("blocker")));
            l.add(j);
        }
        return l;
    }

    String name(String email) {
        Map<String, String> u = user(email);
        return u == null ? email : u.get("name");
    }

    boolean banned(Map<String, String> u) {
        for (Map<String, String> b : t("bans"))
            if (b.get("email").equals(u.get("email")) || !b.get("device_id").isEmpty() && b.get("device_id").equals(u.get("device_id")))
                return true;
        return false;
    }

    /** Users that others see in lists: registered, not banned, not hidden (service hidemefromthelist). */
    List<Map<String, String>> listed(String except) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> u : t("users"))
            if (!u.get("email").equals(except) && !s(u, "gcm_regid").isEmpty() && !banned(u) && service(u.get("email"), "hidemefromthelist") == 0)
                l.add(u);
        return l;
    }

    /** from may write to to: from is known and not banned, and to does not block from. */
    boolean mayWrite(String from, String to) {
        Map<String, String> u = user(from);
        return u != null && !banned(u) && one("blocks", "blocker", to, "blocked", from) == null;
    }

    synchronized void seen(String email) {
        Map<String, String> u = user(email);
        if (u != null) u.put("seen", String.valueOf(++tick));
    }

    Map<String, String> register(Map<String, String> p) {
        Map<String, String> u = user(s(p, "email"));
        if (u == null) u = add("users", "email", s(p, "email"), "account", s(p, "email"), "rank", "0", "activitylevel", "0");
        u.putAll(row("gcm_regid", s(p, "regId"), "name", s(p, "name"), "gender", s(p, "gender"), "age", s(p, "age"),
                "LocLong", s(p, "LocLong"), "LocLat", s(p, "LocLat"), "avatar", s(p, "avatar"), "sub_status", s(p, "sub_status"),
                "device_id", s(p, "deviceID"), "seen", String.valueOf(++tick)));
        return u;
    }

    Map<String, Object> initials(Map<String, String> u) {
        String e = u.get("email");
        return obj("rank", u.get("rank"), "activitylevel", u.get("activitylevel"), "blockinchatstatus", banned(u) ? "1" : "0",
                "roomblockers", pick(find("roomblocks", "kind", "r", "email", e), "roomid=room", "blocked=on"),
                "userroomblockers", pick(find("roomblocks", "kind", "u", "email", e), "roomid=room", "blocked=on"),
                "blockerspp", pick(find("blocks", "blocked", e), "blocker_email=blocker"),
                "blockedpp", pick(find("blocks", "blocker", e), "blocked_email=blocked"));
    }

    // ---- pushes

    void push(String token, Map<String, String> data) {
        if (token.isEmpty()) return;
        synchronized (outbox) {
            outbox.computeIfAbsent(token, k -> new ArrayList<>()).add(new LinkedHashMap<>(data));
        }
    }

    /** The request's own fields, as the real server relays them, with message. */
    static Map<String, String> relayed(Map<String, String> p, String message) {
        Map<String, String> d = new LinkedHashMap<>(p);
        d.keySet().removeAll(NOT_PUSHED);
        d.put("message", message);
        return d;
    }

    String relayPrivate(Map<String, String> p, String message) {
        if (!mayWrite(s(p, "fromEmail"), s(p, "toEmail"))) return "blocked";
        push(s(p, "destRegID"), relayed(p, message));
        return "success";
    }

    // ---- media, credits, purchases, services

    String store(String base64) {
        String id = id();
        add("media", "id", id, "data", base64);
        return id;
    }

    List<Map<String, Object>> media(String id) {
        Map<String, String> m = one("media", "id", id);
        return m == null ? List.of() : List.of(obj("image_base64", m.get("data")));
    }

    int addCredit(String email, String type, int n) {
        Map<String, String> r = one("credits", "email", email, "type", type);
        if (r == null) r = add("credits", "email", email, "type", type, "n", "0");
        r.put("n", String.valueOf(num(r.get("n")) + n));
        return num(r.get("n"));
    }

    int credit(String email, String type) {
        return addCredit(email, type, 0);
    }

    static JsonNode json(String s) {
        try {
            return JSON.readTree(s);
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }

    /** A purchase's token from its original JSON (or the token itself). */
    static String token(String purchase) {
        JsonNode j = json(purchase);
        return j.path("purchaseToken").asText(j.path("token").asText(purchase));
    }

    /** verifyNew / verifySub_new: records the purchase; "success" only where Google Play confirmed it (setPaid). */
    Map<String, String> verify(Map<String, String> p) {
        JsonNode j = json(s(p, "myResponseData"));
        String token = token(s(p, "myResponseData")), product = j.path("productId").asText();
        Map<String, String> r = one("purchases", "token", token);
        if (r == null)
            r = add("purchases", "token", token, "productId", product, "orderId", j.path("orderId").asText(),
                    "json", s(p, "myResponseData"), "signature", s(p, "mySignature"), "email", s(p, "email"), "redeemed", "0",
                    "ended", "0", "autoRenewing", "1", "expires", now(j.path("purchaseTime").asLong(System.currentTimeMillis())
                            - System.currentTimeMillis() + (product.contains("weekly") ? 7L : 30L) * 86400000L));
        r.put("paid", paid.contains(token) && !token.isEmpty() ? "1" : "0");
        return r;
    }

    static List<Map<String, Object>> verdict(Map<String, String> r) {
        return List.of(obj("status", r.get("paid").equals("1") ? "success" : "fail", "purchaserToken", r.get("token")));
    }

    /** Credits a confirmed purchase once. */
    boolean redeem(String purchase) {
        Map<String, String> r = one("purchases", "token", token(purchase), "paid", "1", "redeemed", "0");
        if (r != null) r.put("redeemed", "1");
        return r != null;
    }

    int service(String email, String service) {
        Map<String, String> r = one("services", "email", email, "service", service);
        return r == null ? 0 : 1;
    }

    void setService(String email, String service, boolean on) {
        del("services", "email", email, "service", service);
        if (on) add("services", "email", email, "service", service);
    }

    static String serviceOf(String product) {
        for (String[] s : SERVICES) if (product.startsWith(s[0])) return s[1];
        return "";
    }

    // ---- rooms: kind "r" public room, "u" user room, "p" post (comment thread)

    Map<String, String> room(String kind, String id) {
        return kind.equals("p") ? one("posts", "id", id) : one("rooms", "kind", kind, "id", id);
    }

    List<Map<String, Object>> emails(String table, String kind, String room) {
        return pick(find(table, "kind", kind, "room", room), "email");
    }

    List<Map<String, Object>> roomList(String kind, String... keys) {
        List<Map<String, Object>> l = pick(find("rooms", "kind", kind), keys);
        l.forEach(m -> m.put("members", String.valueOf(find("members", "kind", kind, "room", (String) m.get("id")).size())));
        return l;
    }

    /** As the app reads them: "roomadmins" moderate (the room's admins and their supervisors), "assignsupervisors"
     *  may assign and remove supervisors (the room's admins). */
    Map<String, Object> roomInitials(String kind, String room) {
        return obj("roomadmins", pick(moderators(kind, room), "email"), "assignsupervisors", emails("roomadmins", kind, room),
                "authorizesendroomimage", emails("imageauth", kind, room));
    }

    boolean blockedIn(String kind, String room, String email) {
        return one("roomblocks", "kind", kind, "room", room, "email", email) != null;
    }

    boolean moderates(String kind, String room, String email) {
        return one("admins", "email", email) != null || one("roomadmins", "kind", kind, "room", room, "email", email) != null
                || one("supervisors", "kind", kind, "room", room, "email", email) != null;
    }

    String enter(String kind, Map<String, String> p, String roomKey) {
        leave(kind, p, roomKey);
        add("members", "kind", kind, "room", s(p, roomKey), "email", s(p, "email"), "regid", s(p, "regId"), "deviceid", s(p, "deviceid"));
        return "success";
    }

    String leave(String kind, Map<String, String> p, String roomKey) {
        del("members", "kind", kind, "room", s(p, roomKey), "email", s(p, "email"));
        return "success";
    }

    boolean mayPost(String kind, String room, String from) {
        Map<String, String> u = user(from);
        return u != null && !banned(u) && room(kind, room) != null && !blockedIn(kind, room, from);
    }

    /** Relays message to every other member of the room, the room's id under pushKey. */
    String roomSend(String kind, Map<String, String> p, String roomKey, String message, String pushKey) {
        String room = s(p, roomKey), from = s(p, "fromEmail");
        if (!mayPost(kind, room, from)) return "blocked";
        Map<String, String> d = relayed(p, message);
        d.put(pushKey, room);
        if (kind.equals("u")) d.putIfAbsent("roomName", room(kind, room).get("roomname"));
        if (kind.equals("p")) d.putIfAbsent("postName", room(kind, room).get("postname"));
        for (Map<String, String> m : find("members", "kind", kind, "room", room))
            if (!m.get("email").equals(from) && !blockedIn(kind, room, m.get("email"))) push(m.get("regid"), d);
        return "success";
    }

    /** An image or audio clip for a room: stored, relayed as prefix+id, paid with one credit of creditType. */
    Map<String, Object> roomMedia(String kind, Map<String, String> p, String roomKey, String pushKey, String creditType,
                                  String creditKey, String prefix, boolean authorizedOnly) {
        String room = s(p, roomKey), from = s(p, "fromEmail");
        if (!mayPost(kind, room, from) || authorizedOnly && one("imageauth", "kind", kind, "room", room, "email", from) == null
                || creditType != null && credit(from, creditType) <= 0)
            return obj("qstatus", "fail");
        roomSend(kind, p, roomKey, prefix + store(s(p, "encoded_string")), pushKey);
        Map<String, Object> r = obj("qstatus", "success");
        if (creditType != null) r.put(creditKey, addCredit(from, creditType, -1));
        return r;
    }

    Map<String, Object> kick(String kind, Map<String, String> p, String prefix) {
        del("members", "kind", kind, "room", s(p, "roomid"), "email", s(p, "email"));
        push(s(p, "regid"), row("message", prefix + s(p, "roomid"), "roomName", s(p, "roomname"), "roomOwnerName", s(p, "roomownername")));
        return obj("kickmember", obj("qstatus", "success"));
    }

    Map<String, Object> block(String kind, Map<String, String> p, String prefix) {
        String room = s(p, "roomid"), email = s(p, "email");
        if (!moderates(kind, room, s(p, "blockeremail"))) return obj("blockStatus", obj("qstatus", "fail"));
        boolean on = s(p, "blockstatus").equals("1");
        del("roomblocks", "kind", kind, "room", room, "email", email);
        if (on) {
            add("roomblocks", "kind", kind, "room", room, "email", email, "deviceid", s(p, "blockeddevice"), "blocker", s(p, "blockeremail"), "on", "1");
            del("members", "kind", kind, "room", room, "email", email);
        }
        push(s(p, "regid"), row("message", (on ? "" : "UN") + prefix + room, "roomName", s(p, "roomname"), "roomOwnerName", s(p, "roomownername")));
        return obj("blockStatus", obj("qstatus", "success"));
    }

    Map<String, Object> assign(String kind, Map<String, String> p) {
        String room = s(p, "roomid");
        if (one("admins", "email", s(p, "email")) == null && one("roomadmins", "kind", kind, "room", room, "email", s(p, "email")) == null)
            return obj("assignSuperVisor", obj("qstatus", "fail"));
        del("supervisors", "kind", kind, "room", room, "email", s(p, "supervisor"));
        if (s(p, "assignmentstatus").equals("1")) add("supervisors", "kind", kind, "room", room, "email", s(p, "supervisor"));
        return obj("assignSuperVisor", obj("qstatus", "success"));
    }

    List<Map<String, Object>> roomUsers(String table, String kind, String room) {
        return users(find(table, "kind", kind, "room", room));
    }

    /** The room's admins, then the supervisors they assigned: the room's admins list. */
    List<Map<String, String>> moderators(String kind, String room) {
        List<Map<String, String>> l = find("roomadmins", "kind", kind, "room", room);
        l.addAll(find("supervisors", "kind", kind, "room", room));
        return l;
    }

    Map<String, Object> votes(String post, String email) {
        Map<String, String> mine = one("votes", "post", post, "email", email);
        return obj("mylikes", String.valueOf(find("votes", "post", post, "vote", "1").size()),
                "myDislikes", String.valueOf(find("votes", "post", post, "vote", "2").size()),
                "subLikeStatus", mine == null ? "0" : mine.get("vote"));
    }

    Map<String, Object> postJson(Map<String, String> post) {
        Map<String, String> owner = user(post.get("postowner"));
        Map<String, Object> j = obj("id", post.get("id"), "postname", post.get("postname"), "postdesc", post.get("postdesc"),
                "postowner", post.get("postowner"), "posttype", post.get("posttype"),
                "postrate", String.valueOf(find("votes", "post", post.get("id"), "vote", "1").size()));
        for (String k : new String[]{"name", "rank", "activitylevel", "device_id"}) j.put(k, owner == null ? "" : owner.get(k));
        return j;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    // ---- the endpoints, grouped as in shared/notes/server-api.md

    void routes() {
        // registration, configuration, device checks
        on("getMyID", p -> {
            if (s(p, "sub_email").trim().isEmpty()) return "";
            Map<String, String> u = user(s(p, "sub_email")); // a returning user sends the id given before
            if (u == null) u = one("users", "account", s(p, "sub_email"));
            if (u == null)
                u = add("users", "email", "u" + id() + "." + s(p, "sub_email"), "account", s(p, "sub_email"), "rank", "0", "activitylevel", "0");
            u.putAll(row("gcm_regid", s(p, "sub_regid"), "name", s(p, "sub_nickname"), "age", s(p, "sub_age"),
                    "gender", s(p, "sub_gender"), "avatar", s(p, "sub_avatar"), "device_id", s(p, "sub_deviceid")));
            return u.get("email");
        });
        on("getMyAllConfig", p -> obj(CONFIG));
        on("generateMyNonce", p -> UUID.randomUUID().toString().replace("-", ""));
        on("devicesverificationlog", p -> {
            add("checks", "email", s(p, "sub_email"), "deviceid", s(p, "sub_deviceid"), "passed", String.valueOf(
                    s(p, "sub_validverify").equals("VALID") && s(p, "sub_ctsProfile").equals("true") && s(p, "sub_basicIntegrity").equals("true")));
            return "success";
        });
        on("getDeviceCheckStatus", p -> String.valueOf(find("checks", "email", s(p, "sub_email"), "passed", "true").size()));
        on("myjwsverification", p -> "0"); // Google's signature on the attestation cannot be checked here
        on("registerwithdeviceidModN", p -> obj("registerinitials", initials(register(p))));
        on("updateInfoWithDeviceIDModN", p -> obj("updateinitials", initials(register(p))));
        on("updateSubStatus", p -> {
            Map<String, String> u = user(s(p, "email"));
            if (u == null) return "fail";
            u.put("sub_status", s(p, "sub_status"));
            return "success";
        });

        // users, presence, lists
        on("get_chatactivity_initializations", p -> obj("chatactivityinitials", obj("publicadmins", pick(t("admins"), "email"))));
        on("getblockedmembersdevidratMod", p -> obj("blockedusers", obj("qstatus", "success", "qresults", users(t("bans")))));
        on("getOnlineStatus", p -> presence.isOnline(s(p, "sub_email")) ? "1" : "0");
        on("getOnLineWithDeviceIDMod", p -> {
            List<Map<String, String>> l = listed(s(p, "email"));
            l.sort(Comparator.comparing((Map<String, String> u) -> -service(u.get("email"), "pinmeattop"))
                    .thenComparing(u -> presence.isOnline(u.get("email")) ? 0 : 1).thenComparing(u -> -num(s(u, "seen"))));
            int pages = Math.max(1, (l.size() + PAGE - 1) / PAGE), page = Math.min(Math.max(num(s(p, "page")), 1), pages);
            return obj("onlinesubs", obj("totalPages", pages, "currentpage", page,
                    "onlineusers", users(l.subList((page - 1) * PAGE, Math.min(l.size(), page * PAGE)))));
        });
        on("getSubStatus_vol", p -> obj("SUB_STATUS", user(s(p, "sub_email")) == null ? "" : user(s(p, "sub_email")).get("sub_status")));
        on("getUpdatedSubInfoVol", p -> user(s(p, "email")) == null ? obj() : userJson(user(s(p, "email"))));
        on("searchremotelyMod", p -> {
            List<Map<String, String>> found = new ArrayList<>();
            if (service(s(p, "email"), "searchinalllist") == 1) {
                int from = num(s(p, "remoteAgeFrom")), to = s(p, "remoteAgeTo").isEmpty() ? 200 : num(s(p, "remoteAgeTo"));
                for (Map<String, String> u : listed(s(p, "email"))) {
                    int age = num(s(u, "age"));
                    boolean near = true;
                    try {
                        near = s(p, "remoteDistance").isEmpty() || km(Double.parseDouble(s(p, "loclat")), Double.parseDouble(s(p, "loclong")),
                                Double.parseDouble(u.get("LocLat")), Double.parseDouble(u.get("LocLong"))) <= Double.parseDouble(s(p, "remoteDistance"));
                    } catch (Exception e) {
                        near = false;
                    }
                    if (s(u, "name").toLowerCase().contains(s(p, "remoteName").toLowerCase()) && age >= from && age <= to && near
                            && (s(p, "remoteGender").isEmpty() || s(p, "remoteGender").equals(u.get("gender"))))
                        found.add(u);
                }
            }
            return obj("qsearch", obj("qstatus", "success", "qresults", users(found)));
        });
        on("setActivityLevel", p -> {
            Map<String, String> u = user(s(p, "email"));
            if (u == null || one("admins", "email", s(p, "setteremail")) == null) return "fail";
            u.put("activitylevel", s(p, "activitylevel"));
            return "success";
        });

        // private chat relay, receipts, private media
        on("send_chat_message", p -> relayPrivate(p, s(p, "msg")));
        on("send_chat_message_reply", p -> relayPrivate(p, "PrivateChatReply." + s(p, "msg")));
        on("send_emo_pp", p -> relayPrivate(p, "Icomingemopp." + s(p, "emotype")));
        String[][] privateMedia = {{"image_upload_paid_volM", "no_of_images_pp", "IMAGE_CREDIT", "ANewImageOnWay."},
                {"video_upload_paid_volM", "no_of_video_pp", "VIDEO_CREDIT", "ANewVideoOnWay."}, {"audio_upload_volM", null, null, "ANewAudioOnWay."}};
        for (String[] m : privateMedia)
            on(m[0], p -> {
                String from = s(p, "fromEmail");
                if (!mayWrite(from, s(p, "toEmail")) || m[1] != null && credit(from, m[1]) <= 0) return obj("qstatus", "fail");
                String id = store(s(p, "encoded_string"));
                add("mediamsgs", "media", id, "from", from, "to", s(p, "toEmail"), "outgoing", s(p, "outgoingID"), "dest", "", "bad", "0");
                relayPrivate(p, m[3] + id);
                return m[1] == null ? obj("qstatus", "success") : obj("qstatus", "success", m[2], addCredit(from, m[1], -1));
            });
        for (String[] g : new String[][]{{"getImage", "imageID"}, {"getVideo", "videoID"}, {"getAudio", "audioID"}, {"getRoomImage", "imageID"},
                {"getRoomAudio", "imageID"}, {"user_getRoomImage", "imageID"}, {"user_getRoomAudio", "imageID"}, {"user_getPostAudio", "imageID"}})
            on(g[0], p -> media(s(p, g[1])));
        on("storeDestMsgIDForImage", p -> {
            find("mediamsgs", "media", s(p, "orgID")).forEach(r -> r.put("dest", s(p, "messageID")));
            return "success";
        });
        on("storeDestMsgIDForVideo", p -> {
            find("mediamsgs", "media", s(p, "videoID")).forEach(r -> r.put("dest", s(p, "messageID")));
            return "success";
        });
        on("reportthisperson", p -> {
            add("reports", "reporter", s(p, "orgEmail"), "reported", s(p, "email"), "content", s(p, "reportContent"), "about", s(p, "orgName"));
            if (s(p, "reportContent").startsWith("BAD_")) // orgName is "ID:" + the reporter's own row of the media message
                find("mediamsgs", "from", s(p, "email"), "to", s(p, "orgEmail"), "dest", s(p, "orgName").replace("ID:", ""))
                        .forEach(r -> r.put("bad", "1"));
            return "success";
        });
        on("getmessageid_BADIMAGE", p -> {
            List<Map<String, String>> bad = find("mediamsgs", "from", s(p, "orgemail"), "to", s(p, "destemail"), "bad", "1");
            bad.addAll(find("mediamsgs", "from", s(p, "destemail"), "to", s(p, "orgemail"), "bad", "1"));
            return pick(bad, "orgmessageid=outgoing", "destmessageid=dest");
        });
        on("updateMessageStatus", p -> {
            push(s(p, "regid"), row("message", "MESSAGESTATUS.", "messageID", s(p, "messageID"), "messageStatus", s(p, "messageStatus")));
            return "success";
        });
        on("update_pending_messages_read", p -> {
            push(s(p, "destRegID"), row("message", "UpdatePendingMessages.", "pendingMessages", s(p, "pendingMessages"),
                    "msgStatus", s(p, "msgStatus"), "sourceEmail", s(p, "sourceEmail")));
            return "Success";
        });
        on("updateBroadcastStatus", p -> {
            push(s(p, "regid"), row("message", "UPDATEBROADCASTSTATUS.", "broadcastID", s(p, "broadcastID"), "destEmail", s(p, "destEmail")));
            return "success";
        });
        on("broadcastWithID_volM", p -> {
            String from = s(p, "fromEmail"), gender = new String[]{"", "Female", "Male"}[Math.min(Math.max(num(s(p, "toCategory")), 0), 2)];
            if (!mayWrite(from, "") || credit(from, "bulks") <= 0) return obj("qstatus", "fail", "BULK_CREDIT", credit(from, "bulks"));
            for (Map<String, String> u : listed(from))
                if ((gender.isEmpty() || gender.equals(u.get("gender"))) && mayWrite(from, u.get("email"))) {
                    Map<String, String> d = relayed(p, "BROADCASTMSG." + s(p, "msg"));
                    d.put("toEmail", u.get("email"));
                    push(u.get("gcm_regid"), d);
                }
            return obj("qstatus", "success", "BULK_CREDIT", addCredit(from, "bulks", -1));
        });
        on("block_user_dev_Mod", p -> {
            boolean on = s(p, "blockstatus").equals("1");
            del("blocks", "blocker", s(p, "blocker_email"), "blocked", s(p, "blocked_email"));
            if (on) add("blocks", "blocker", s(p, "blocker_email"), "blocked", s(p, "blocked_email"));
            push(s(p, "regid"), row("message", on ? "BLOCKEDFromUser." : "UNBLOCKEDFromUser.", "blocker_email", s(p, "blocker_email"),
                    "blockername", s(p, "blockername")));
            return obj("blockStatus", obj("qstatus", "success"));
        });
        on("notify_me", p -> {
            del("notify", "notified", s(p, "notified_email"), "notifier", s(p, "notifier_email"));
            if (s(p, "notify_status").equals("1")) add("notify", "notified", s(p, "notified_email"), "notifier", s(p, "notifier_email"));
            return "success";
        });
        on("unitTransfer", p -> {
            String from = s(p, "transferor"), to = s(p, "transferee");
            Map<String, Object> r = obj();
            for (String[] k : new String[][]{{"bulkAmnt", "bulks", "bulkResponse"}, {"imgAmnt", "no_of_images_pp", "imgResponse"},
                    {"vidAmnt", "no_of_video_pp", "vidResponse"}, {"audAmnt", "no_of_audio_room", "audResponse"}}) {
                int n = num(s(p, k[0]));
                boolean ok = n > 0 && user(to) != null && credit(from, k[1]) >= n;
                if (ok) {
                    addCredit(from, k[1], -n);
                    addCredit(to, k[1], n);
                }
                r.put(k[2], ok ? "success" : "fail");
            }
            return obj("transferResponse", r);
        });

        // profile pictures
        on("upload_profile_pic_vol", p -> {
            Map<String, String> u = user(s(p, "fromEmail"));
            if (u == null) return obj("STATUS_RES", "fail");
            u.put("picture", store(s(p, "encoded_string")));
            return obj("STATUS_RES", "Success");
        });
        for (String g : new String[]{"get_profile_pic", "get_profile_pic_man"})
            on(g, p -> {
                Map<String, String> u = user(s(p, "destemail"));
                List<Map<String, Object>> pic = u == null ? List.of() : media(s(u, "picture"));
                return pic.isEmpty() ? List.of(obj("image_base64", "")) : pic;
            });
        on("deleteProfilePic", p -> {
            Map<String, String> u = user(s(p, "email"));
            if (u != null) u.remove("picture");
            return obj("deleteProfilePic", obj("qstatus", u == null ? "fail" : "success"));
        });

        // public rooms ("r") and user rooms ("u")
        for (String k : new String[]{"r", "u"}) {
            boolean r = k.equals("r");
            String u = r ? "" : "user_";
            on(u + "enter_room_dev", p -> enter(k, p, "roomid"));
            on(u + "leaving_room", p -> leave(k, p, "roomid"));
            on(r ? "kick_room_member" : "user_kick_member", p -> kick(k, p, r ? "KICKEDFromRoom." : "KICKEDFromUserRoom."));
            on(r ? "block_room_member_dev_Mod" : "user_block_member_dev", p -> block(k, p, r ? "BLOCKEDFromRoom." : "BLOCKEDFromUserRoom."));
            on(r ? "assign_supervisor_mainrooms_mod" : "assign_supervisor_userrooms", p -> assign(k, p));
            on(r ? "get_room_admins_post" : "get_user_room_admins_post", p -> users(moderators(k, s(p, "roomid"))));
            on(r ? "getblockedmembersinroompost" : "user_getblockedmembersinroom", p -> roomUsers("roomblocks", k, s(p, "roomid")));
            on(u + "getmembersinroompost", p -> roomUsers("members", k, s(p, "roomid")));
            on(r ? "get_room_initials" : "get_userroom_initials", p -> obj("roominitials", roomInitials(k, s(p, "myroomid"))));
            on(u + "sendtoroom", p -> roomSend(k, p, "roomid", (r ? "ForwardToRoom." : "USERForwardToRoom.") + s(p, "msg"), "toRoom"));
            on(u + "sendtoroomreply", p -> roomSend(k, p, "roomid", (r ? "ForwardToRoomReply." : "USERForwardToRoomReply.") + s(p, "msg"), "toRoom"));
            on(r ? "emosendtoroom" : "emouser_sendtoroom", p -> roomSend(k, p, "roomid", (r ? "EmoToRoom." : "EMOUSERForwardToRoom.") + s(p, "emo"), "toRoom"));
        }
        on("int_leaving_room", p -> leave("r", p, "roomid"));
        on("leaving_all_rooms", p -> {
            del("members", "kind", "r", "email", s(p, "email"));
            return "success";
        });
        on("get_rooms_list", p -> roomList("r", "id", "roomname", "roomiconid"));
        on("image_upload_room_auth_only", p -> roomMedia("r", p, "toRoom", "toRoom", "no_of_images_room", "IMAGE_CREDIT", "ImageToRoom.", true));
        on("audio_upload_room_volM", p -> roomMedia("r", p, "toRoom", "toRoom", "no_of_audio_room", "AUDIO_CREDIT", "AudioToRoom.", false));
        on("user_aud_upload_room_volM", p -> roomMedia("u", p, "toRoom", "toRoom", "no_of_audio_room", "AUDIO_CREDIT", "AudioToUserRoom.", false));
        // the app takes the credit for these two itself (decreseCredit)
        on("user_image_upload_room_auth_only", p -> obj("STATUS_RES", roomMedia("u", p, "toRoom", "toRoom", null, null, "USERImageToRoom.", true).get("qstatus")));
        on("user_aud_upload_post", p -> obj("STATUS_RES", roomMedia("p", p, "postID", "postID", null, null, "AudioToUserPost.", false).get("qstatus")));
        on("user_create_room_vol", p -> {
            String owner = s(p, "owner_email"), id = String.valueOf(++userRoomSeq); // the app leaves user rooms of id 500 up
            if (user(owner) == null) return obj("STATUS_RES", "fail");
            add("rooms", "kind", "u", "id", id, "roomname", s(p, "roomname"), "room_desc", s(p, "room_desc"), "owner", owner, "icon", s(p, "icon_base64"));
            add("roomadmins", "kind", "u", "room", id, "email", owner);
            add("imageauth", "kind", "u", "room", id, "email", owner);
            return obj("STATUS_RES", "success");
        });
        on("user_get_rooms_list", p -> roomList("u", "id", "roomname", "room_desc"));
        on("get_userroom_initials_all", p -> {
            String id = s(p, "myroomid");
            Map<String, Object> r = roomInitials("u", id);
            r.put("roomNumberOfMember", String.valueOf(find("members", "kind", "u", "room", id).size()));
            List<Map<String, Object>> info = pick(find("rooms", "kind", "u", "id", id), "icon_base64=icon", "owner_email=owner", "roomname", "room_desc");
            info.forEach(m -> m.put("name", name((String) m.get("owner_email"))));
            r.put("roomInfo", info);
            return obj("roominitials", r);
        });
        on("user_getUserRoomsCount", p -> String.valueOf(find("rooms", "kind", "u", "owner", s(p, "sub_email")).size()));
        on("deleteUserRooms", p -> {
            for (Map<String, String> room : find("rooms", "kind", "u", "owner", s(p, "email")))
                for (String table : new String[]{"members", "roomblocks", "roomadmins", "supervisors", "imageauth"})
                    del(table, "kind", "u", "room", room.get("id"));
            del("rooms", "kind", "u", "owner", s(p, "email"));
            return "success";
        });

        // posts
        on("user_create_post_vol", p -> {
            String owner = s(p, "postowner");
            if (user(owner) == null || credit(owner, "posts") <= 0) return obj("STATUS_RES", "fail");
            addCredit(owner, "posts", -1);
            add("posts", "id", id(), "postname", s(p, "postname"), "postdesc", s(p, "postdesc"), "postowner", owner,
                    "posttype", s(p, "posttype"), "media", store(s(p, "postmedia64")));
            return obj("STATUS_RES", "Success");
        });
        on("get_posts_list_devid_rat", p -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, String> post : t("posts")) l.add(postJson(post));
            Collections.reverse(l);
            return l;
        });
        on("get_posters_list_all", p -> {
            List<Map<String, Object>> l = new ArrayList<>();
            Set<String> owners = new HashSet<>();
            for (Map<String, String> post : t("posts"))
                if (owners.add(post.get("postowner")) && user(post.get("postowner")) != null) {
                    Map<String, Object> j = userJson(user(post.get("postowner")));
                    j.put("postowner", post.get("postowner"));
                    l.add(j);
                }
            return l;
        });
        on("user_getPostInfoDevRat", p -> {
            Map<String, String> post = one("posts", "id", s(p, "postID"));
            if (post == null) return List.of();
            Map<String, Object> j = postJson(post);
            j.put("image_base64", one("media", "id", post.get("media")).get("data"));
            return List.of(j);
        });
        on("getPostLikesDisLikesAndSubStatus", p -> votes(s(p, "postid"), s(p, "sub_email")));
        on("updateSubStatusLikeDislike", p -> {
            del("votes", "post", s(p, "postID"), "email", s(p, "sub_email"));
            if (s(p, "subLikeStatus").matches("[12]")) add("votes", "post", s(p, "postID"), "email", s(p, "sub_email"), "vote", s(p, "subLikeStatus"));
            return votes(s(p, "postID"), s(p, "sub_email"));
        });
        on("user_enter_post", p -> enter("p", p, "postid"));
        on("user_leaving_post", p -> leave("p", p, "postid"));
        on("user_sendtopost", p -> roomSend("p", p, "postid", "USERForwardToPost." + s(p, "msg"), "toPost"));
        on("emouser_sendtopost", p -> roomSend("p", p, "postid", "EMOUSERForwardToPost." + s(p, "emo"), "postid"));

        // credits and one-time purchases
        on("getCredit", p -> String.valueOf(credit(s(p, "sub_email"), s(p, "credit_type"))));
        on("decreseCredit", p -> String.valueOf(addCredit(s(p, "sub_email"), s(p, "credit_type"),
                credit(s(p, "sub_email"), s(p, "credit_type")) > 0 ? -1 : 0)));
        on("getBulks", p -> String.valueOf(credit(s(p, "sub_email"), "bulks")));
        on("getPosts", p -> String.valueOf(credit(s(p, "sub_email"), "posts")));
        on("verifyNew", p -> verdict(verify(p)));
        on("AddVids", p -> String.valueOf(addCredit(s(p, "sub_email"), s(p, "credit_type"),
                redeem(s(p, "originalJson")) ? num(s(p, "NoOfCredit")) : 0)));
        on("AddBulks", p -> String.valueOf(addCredit(s(p, "sub_email"), "bulks",
                s(p, "originalJson").equals("RewardedAd") || redeem(s(p, "originalJson")) ? num(s(p, "NoOfBulks")) : 0)));
        on("AddPostsMod", p -> {
            boolean ok = redeem(s(p, "originalJson"));
            return obj("addPosts", obj("qstatus", ok ? "success" : "fail",
                    "qresults", addCredit(s(p, "sub_email"), "posts", ok ? num(s(p, "NoOfPosts")) : 0)));
        });
        on("AddDailyOfferMod", p -> {
            boolean ok = redeem(s(p, "originalJson"));
            if (ok) add("offers", "email", s(p, "sub_email"), "offerType", s(p, "offerType"));
            return obj("addDailyOffer", obj("qstatus", ok ? "success" : "fail"));
        });

        // subscriptions
        on("verifySub_new", p -> verdict(verify(p)));
        on("get_user_subs_token", p -> pick(find("purchases", "email", s(p, "email"), "paid", "1", "ended", "0"), "PurchaserToken=token",
                "orderId", "autoRenewing", "paymentState=paid", "productId", "OriginalJson=json", "signature"));
        on("getExpireDate", p -> {
            Map<String, String> r = one("purchases", "token", s(p, "purchaserToken"), "paid", "1");
            return r == null ? "" : r.get("expires");
        });
        on("updatePurchaseTokenEndOfSub", p -> {
            find("purchases", "email", s(p, "email"), "token", s(p, "purchaseToken")).forEach(r -> r.put("ended", s(p, "endOfSubStatus")));
            return "success";
        });
        on("cancelSubs", p -> {
            Map<String, String> r = one("purchases", "email", s(p, "email"), "token", s(p, "purchaserToken"), "paid", "1");
            if (r == null) return "fail";
            r.put("autoRenewing", "0");
            setService(s(p, "email"), serviceOf(r.get("productId")), false);
            return "success";
        });
        on("en_dis_Ser_Subs", p -> {
            String email = s(p, "sub_email"), service = s(p, "serviceName");
            boolean on = s(p, "subsciptionStatus").equals("1"), live = false;
            for (Map<String, String> r : find("purchases", "email", email, "paid", "1", "ended", "0", "autoRenewing", "1"))
                live |= serviceOf(r.get("productId")).equals(service);
            if (on && !live) return obj("STATUS", "FAIL");
            setService(email, service, on);
            return obj("STATUS", "SUCCESS");
        });
        on("get_all_subscriptions", p -> {
            Map<String, Object> r = obj();
            for (String[] s : SERVICES) r.put(s[1], service(s(p, "sub_email"), s[1]));
            return r;
        });
        on("disable_all_subsciptions", p -> {
            del("services", "email", s(p, "email"));
            return "success";
        });

        // server notifications and daily deals
        on("getNotificationsMod", p -> {
            List<Map<String, Object>> l = pick(find("notifications", "lang", s(p, "lang")), "id", "content", "created_at", "notification_media");
            Collections.reverse(l);
            return obj("qnotifications", obj("qstatus", "success", "qresults", l));
        });
        on("getLastNotificationMod", p -> {
            List<Map<String, Object>> l = pick(find("notifications", "lang", s(p, "lang")), "content");
            return obj("qLastnotifications", obj("qstatus", "success", "qresults", l.isEmpty() ? l : List.of(l.get(l.size() - 1))));
        });
        on("getNotificationInfoMod", p -> pick(find("notifications", "id", s(p, "notificationID")), "image_base64=media"));
        on("getDailyDealsMod", p -> obj("daily_deals", obj("qstatus", "success",
                "qresults", pick(find("deals", "lang", s(p, "lang")), "id", "active", "valid_till", "content"))));

        // bans: by an admin, or the app itself with the markers BAD_DEVICE / Repeatingmessages
        on("block_in_rc_deviceid", p -> {
            String by = s(p, "blockeremail");
            if (one("admins", "email", by) == null && !by.equals("BAD_DEVICE") && !by.equals("Repeatingmessages")) return "fail";
            boolean on = s(p, "blockstatus").equals("1");
            del("bans", "email", s(p, "email"));
            if (!s(p, "deviceid").isEmpty()) del("bans", "device_id", s(p, "deviceid"));
            if (on) add("bans", "email", s(p, "email"), "device_id", s(p, "deviceid"), "blocker", by);
            push(s(p, "regid"), row("message", on ? "BLOCKEDFromChat." : "UNBLOCKEDFromChat."));
            return "success";
        });
    }
}
