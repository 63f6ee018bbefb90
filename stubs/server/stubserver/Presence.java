package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's socket.io presence service (the app's http://roomchat.example:7610; not the real one).
 * A client says goOnLine / goOffLine with {emailAdr} as JSON text; the other clients then hear onlineNow and
 * onlineNow_Ser, or offlineNow and offlineNow_Ser, with the same {emailAdr}. A disconnect counts as goOffLine; a user
 * is offline once none of the user's connections is online.
 */
class Presence {

    final StubServer server;
    final int port;
    final Map<UUID, String> online = new ConcurrentHashMap<>();
    SocketIOServer io;

    Presence(StubServer server, int port) {
        this.server = server;
        this.port = port;
    }

    void start() {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        io.addEventListener("goOnLine", Object.class, (client, data, ack) -> {
            String email = email(data);
            if (email.isEmpty()) return;
            online.put(client.getSessionId(), email);
            server.seen(email);
            tell(client, "onlineNow", email);
        });
        io.addEventListener("goOffLine", Object.class, (client, data, ack) -> offline(client));
        io.addDisconnectListener(this::offline);
        io.start();
    }

    void stop() {
        if (io != null) io.stop();
    }

    void reset() {
        online.clear();
        if (io != null) new ArrayList<>(io.getAllClients()).forEach(SocketIOClient::disconnect);
    }

    boolean isOnline(String email) {
        return online.containsValue(email);
    }

    void offline(SocketIOClient client) {
        String email = online.remove(client.getSessionId());
        if (email != null && !isOnline(email)) tell(client, "offlineNow", email);
    }

    void tell(SocketIOClient except, String event, String email) {
        String said = StubServer.JSON.createObjectNode().put("emailAdr", email).toString();
        io.getBroadcastOperations().sendEvent(event, except, said);
        io.getBroadcastOperations().sendEvent(event + "_Ser", except, said);
    }

    static String email(Object data) {
        try {
            JsonNode j = data instanceof String ? StubServer.JSON.readTree((String) data) : StubServer.JSON.valueToTree(data);
            return j.path("emailAdr").asText("");
        } catch (Exception e) {
            return "";
        }
    }
}
