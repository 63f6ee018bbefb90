/*
 * Checks that SocketService, once started, announces its user over the socket server. A second
 * client connects to the same server, listens for "onlineNow_Ser", and reads the emailAdr field of
 * what it hears. The email is written to "myPref" before the service is built, so it is stored
 * when the service starts.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    // J89: the started presence service goes online under the stored email, and other clients hear it
    @Test
    public void startedServiceTellsOtherClientsItsUserIsOnline() throws Exception {
        Socket other = IO.socket("http://roomchat.example:7610");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        CountDownLatch connected = new CountDownLatch(1);
        // Both listeners are registered before connect, so neither the connect event nor an early
        // announcement can be missed.
        other.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        other.on("onlineNow_Ser", args -> heard.add(args[0].toString()));
        other.connect();
        try {
            // Waiting for the connection makes sure the other client is listening before the
            // service announces itself.
            assertEquals(true, connected.await(10, TimeUnit.SECONDS));
            // commit writes synchronously, unlike apply, so the email is stored before the next
            // line starts the service.
            RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
                    .putString("email", "u11.sam@example.com").commit();

            // startCommand(0, 1) calls onStartCommand with no flags and start id 1, as a first
            // start would.
            ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);

            // poll gives null when nothing arrives within ten seconds, and the next assert turns
            // that into a failure.
            String said = heard.poll(10, TimeUnit.SECONDS);
            assertNotNull(said);
            assertEquals("u11.sam@example.com", new JSONObject(said).getString("emailAdr"));
            service.destroy();
        } finally {
            // Closing in finally keeps a failed assert from leaving the client connected.
            other.close();
        }
    }
}
