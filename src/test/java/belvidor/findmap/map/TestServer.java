package belvidor.findmap.map;

import java.util.function.BooleanSupplier;
import server.ApiServer;

import static org.junit.Assert.fail;
import org.robolectric.shadows.ShadowLooper;

/** Starts the API server of stubs/ in-process once and points the app at it; waits on the main looper. */
public final class TestServer {
    private static ApiServer server;

    private TestServer() {
    }

    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("api.base.url", server.getBaseUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds (the app's calls answer on the main thread). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
