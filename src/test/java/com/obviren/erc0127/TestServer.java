package com.obviren.erc0127;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYAuthManager;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.manager.VolleyManager;
import com.obviren.erc0127.network.MTYObvirenAPI;
import com.obviren.erc0127.util.LayoutUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ObvirenServer;

/**
 * Starts the server replacement in-process on 127.0.0.1 and points the app's settings at it,
 * with the app's singletons and shared player made anew for each test.
 */
public final class TestServer {
    private TestServer() {
    }

    public static ObvirenServer start() throws IOException {
        resetSingletons();
        // the device's id, as a real device has one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        ObvirenServer server = ObvirenServer.start(0, new File("stubs/server/data"));
        System.setProperty("obviren.server", server.getBaseUrl());
        System.setProperty("obviren.dictionary", server.getBaseUrl());
        Options.setOption(RuntimeEnvironment.getApplication(), server.getBaseUrl() + "/audio/", "FILE_SERVER");
        return server;
    }

    public static void stop(ObvirenServer server) {
        server.stop();
        resetSingletons();
    }

    private static void resetSingletons() {
        // a new image loader: the old one may hold a batch that the looper's reset dropped
        try {
            Field volley = VolleyManager.class.getDeclaredField("instance");
            volley.setAccessible(true);
            volley.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MTYDataManager.getInstance(RuntimeEnvironment.getApplication()).clear();
        MTYNetworkManager.getInstance().clear();
        MTYObvirenAPI.getInstance().clear();
        MTYAuthManager.clear();
        LayoutUtil.removeYTPlayer();
    }

    /**
     * Runs the main looper, its clock moving with the time waited, until the condition holds
     * (background calls post their results to it, some delayed); fails after thirty seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
