/*
 * Around each test, takes the shared server and starts watching the app's requests before the
 * test, then waits after it until those requests have their replies.
 */
package com.jalvalin.randomneighborchatEnglish;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Gives a test the stand-in server (stubs/server), running in this JVM. The test ends once the app's
 * requests have had their replies: a reply that reached the main looper while Robolectric sets up the next test
 * would run there before that test has its application.
 */
public class StubServerRule extends ExternalResource {

    /**
     * Public so tests can use the server directly, for example to mark purchase tokens paid or to
     * take a peer's pushes.
     */
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.shared();
        Jobs.watchRequests();
    }

    @Override
    protected void after() {
        Jobs.settle();
    }
}
