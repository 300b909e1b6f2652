package com.zenvitec.buzzstore.sdk;

import static com.zenvitec.buzzstore.sdk.StoreTestSupport.APP_ID;
import static com.zenvitec.buzzstore.sdk.StoreTestSupport.USER_ID;
import static com.zenvitec.buzzstore.sdk.StoreTestSupport.await;
import static com.zenvitec.buzzstore.sdk.StoreTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuzzStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger needApiCalls = new AtomicInteger();
    private final AtomicInteger fails = new AtomicInteger();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        StoreTestSupport.startServer();
        BuzzStoreApi.init(APP_ID, context);
        BuzzStore.init(APP_ID, USER_ID, context);
        // As in a new process: no store was loaded yet, so setUserToken only saves the token.
        StoreTestSupport.setStatic(BuzzStore.class, "activityRef", null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A listener that counts its calls and answers OnNeedAPICall with the given token, or a fresh login. */
    private void listenWith(final String token) {
        BuzzStore.setUserTokenListener(new BuzzStore.UserTokenListener() {
            @Override
            public void OnNeedAPICall() {
                needApiCalls.incrementAndGet();
                try {
                    BuzzStore.setUserToken(token != null ? token : login()[1]);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void OnFail() {
                fails.incrementAndGet();
            }
        });
    }

    private Intent awaitStore() throws InterruptedException {
        await(() -> shadowOf(host).peekNextStartedActivity() != null || fails.get() > 0);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void initKeepsTheAdvertisingIdForADay() throws Exception {
        Prefs.putString("gaid", "");
        BuzzStore.init(APP_ID, USER_ID, context);
        await(() -> !Prefs.getString("gaid", "").isEmpty());
        String gaid = Prefs.getString("gaid", "");

        BuzzStore.init(APP_ID, USER_ID, context);
        Thread.sleep(300); // time for a background lookup, were one started
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gaid, Prefs.getString("gaid", ""));

        Prefs.putInt("gaid_last_request_time", (int) (System.currentTimeMillis() / 1000) - 24 * 60 * 60);
        BuzzStore.init(APP_ID, USER_ID, context);
        await(() -> !Prefs.getString("gaid", "").equals(gaid));
    }

    @Test
    public void loadStoreValidatesTheTokenAndStartsTheStore() throws Exception {
        listenWith(null);
        BuzzStore.setUserToken(login()[1]);
        BuzzStore.setLoadingText("Loading points", 20f);
        BuzzStore.loadStore(host, BuzzStore.StoreType.POINTS);

        Intent intent = awaitStore();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(APP_ID, intent.getStringExtra(StoreActivity.appIdKey));
        assertEquals(USER_ID, intent.getStringExtra(StoreActivity.userIdKey));
        assertEquals(Prefs.getString("user_token", ""), intent.getStringExtra(StoreActivity.userTokenKey));
        assertFalse(intent.getStringExtra(StoreActivity.gaidKey).isEmpty());
        assertEquals(Prefs.getString("gaid", ""), intent.getStringExtra(StoreActivity.gaidKey));
        assertEquals("m/#/points", intent.getStringExtra(StoreActivity.urlKey));
        assertEquals("Loading points", intent.getStringExtra(StoreActivity.loadingTextKey));
        assertEquals(20f, intent.getFloatExtra(StoreActivity.loadingSizeKey, 0f), 0f);
        assertEquals(0, needApiCalls.get());
    }

    @Test
    public void rejectedTokenIsReplacedThroughTheListener() throws Exception {
        listenWith(null);
        BuzzStore.setUserToken("stale-token");
        BuzzStore.loadStore(host);

        Intent intent = awaitStore();
        assertEquals(1, needApiCalls.get());
        assertNotEquals("stale-token", intent.getStringExtra(StoreActivity.userTokenKey));
        assertEquals("m/", intent.getStringExtra(StoreActivity.urlKey));
    }

    @Test
    public void tokenThatStaysBadEndsInOnFailOnceRetriesRunOut() throws Exception {
        listenWith("");
        BuzzStore.setUserToken("stale-token");
        BuzzStore.loadStore(host, BuzzStore.StoreType.COUPONS);

        assertNull(awaitStore());
        assertEquals(3, needApiCalls.get());
        assertEquals(1, fails.get());
    }

    @Test
    public void otherFailuresRetryWithoutAskingForAToken() throws Exception {
        BuzzStore.init("unknown-app", USER_ID, context);
        listenWith(null);
        BuzzStore.loadStore(host);

        assertNull(awaitStore());
        assertEquals(0, needApiCalls.get());
        assertEquals(1, fails.get());
    }

    @Test
    public void loadStoreThrowsWithoutAListener() {
        BuzzStore.setUserTokenListener(null);
        assertThrows(RuntimeException.class, () -> BuzzStore.loadStore(host));
    }
}
