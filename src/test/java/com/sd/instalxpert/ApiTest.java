package com.sd.instalxpert;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import portalapi.PortalApiServer;

/**
 * Starts the portal API stand-in on 127.0.0.1 and points the app at it before App is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {
    protected static PortalApiServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new PortalApiServer(Paths.get("stubs/api/users.json"), 0);
        System.setProperty("api.url", api.url());
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
        System.clearProperty("api.url");
    }

    /** Runs the main looper until the condition holds, as Volley delivers on it. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }
}
