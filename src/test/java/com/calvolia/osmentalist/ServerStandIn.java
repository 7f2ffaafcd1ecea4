/*
 * A JUnit rule that starts a StubServer before each test, sets the osmentalist.server system
 * property to its url, and stops it after the test; the other methods pass straight through to the
 * server.
 */
package com.calvolia.osmentalist;

import org.junit.rules.ExternalResource;

import stubs.StubServer;

/** Test helper: the server stand-in on this machine for one test, with the app pointed at it. */
public class ServerStandIn extends ExternalResource {
    /**
     * Null until before() runs, so its methods only work inside a test.
     */
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer(0);
        System.setProperty("osmentalist.server", server.url());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String url() { return server.url(); }
    public String put(String session, String word, String title, String key) { return server.put(session, word, title, key); }
    public String user(String email) { return server.user(email); }
    public int transactions() { return server.transactions(); }
}
