package com.zenvitec.buzzstore.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

/**
 * One store server replacement for the whole test run, started before ApiRequest reads its base URL.
 */
final class StoreTestSupport {
    static final String APP_ID = "demo-app";
    static final String USER_ID = "demo-user";
    static final String PASSWORD = "demo-pass";

    private static StoreServer server;

    static synchronized void startServer() throws Exception {
        if (server == null) {
            server = StoreServer.start(0, StoreServer.DEFAULT_SEED);
            System.setProperty("buzzstore.base_url", "http://127.0.0.1:" + server.port() + "/");
        }
    }

    /** Runs the main looper, where Volley and AsyncTask deliver, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Logs the seed user in through BuzzStoreApi: user id, token and service token. */
    static String[] login() throws InterruptedException {
        final AtomicReference<String[]> result = new AtomicReference<>();
        BuzzStoreApi.login(USER_ID, PASSWORD, new BuzzStoreApi.LoginListener() {
            @Override
            public void onSuccess(String userId, String userToken, String serviceToken) {
                result.set(new String[] {userId, userToken, serviceToken});
            }

            @Override
            public void onError(BuzzStoreApi.ApiError error) {
                result.set(new String[] {error.name()});
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** Sets a private static field, as a fresh process would have it. */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private StoreTestSupport() {
    }
}
