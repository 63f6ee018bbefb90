package com.jalvalin.randomneighborchatEnglish;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/** Gives a test the stand-in server (stubs/server), running in this JVM and empty. */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.shared();
    }
}
