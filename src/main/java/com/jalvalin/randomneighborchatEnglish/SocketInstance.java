/*
 * Creates the socket.io client when the application object is constructed, and installs the emoji
 * provider in onCreate, which runs before any activity starts. Every screen gets the same client
 * through getSocket, and creating it does not connect it.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The application: it holds the one socket.io client that the home, chat, room and post screens
 * share for the online/offline presence events, and sets up the emoji that the chat views show.
 */
public class SocketInstance extends Application {

    private Socket socket;

    {
        try {
            socket = IO.socket("http://roomchat.example:7610");
        } catch (URISyntaxException e) {
            // A malformed address stops the application from starting rather than leaving the
            // socket null.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EmojiManager.install(new GoogleEmojiProvider());
    }

    public Socket getSocket() {
        return socket;
    }
}
