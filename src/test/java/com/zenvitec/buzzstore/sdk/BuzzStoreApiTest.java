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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.zenvitec.buzzstore.sdk.network.ApiRequest;
import com.zenvitec.buzzstore.sdk.object.Point;
import com.zenvitec.buzzstore.sdk.object.Product;
import com.zenvitec.buzzstore.sdk.object.Purchase;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuzzStoreApiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StoreTestSupport.startServer();
        BuzzStoreApi.init(APP_ID, context);
    }

    @Test
    public void callsThrowBeforeInitAndWaitForTheIdLookupAfterIt() throws Exception {
        StoreTestSupport.setStatic(BuzzStoreApi.class, "initStarted", false);
        StoreTestSupport.setStatic(BuzzStoreApi.class, "initialized", false);
        assertThrows(RuntimeException.class, () -> BuzzStoreApi.products(null));

        // No cached ID, so the lookup runs in the background while login is called.
        Prefs.putString("gaid", "");
        BuzzStoreApi.init(APP_ID, context);
        assertFalse(BuzzStoreApi.isInitialized());
        assertEquals(USER_ID, login()[0]);
        assertFalse(Prefs.getString("gaid", "").isEmpty());
    }

    @Test
    public void everyRequestCarriesTheAppVersionInItsUserAgent() throws Exception {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "2.5.0";
        info.versionCode = 250;
        final AtomicReference<Map<String, String>> headers = new AtomicReference<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                headers.set(((ApiRequest) request).getHeaders());
            }
        };
        RequestManager.getInstance().getRequestQueue().addRequestEventListener(listener);
        try {
            login();
        } finally {
            RequestManager.getInstance().getRequestQueue().removeRequestEventListener(listener);
        }
        assertEquals("BuzzStoreSDK/1.1.0 (1100) " + context.getPackageName() + "/2.5.0 (250) Android/"
                + Build.VERSION.RELEASE + " (" + Build.MODEL + ";" + Build.MANUFACTURER + ";" + Build.DEVICE + ";"
                + Build.BRAND + ";" + Build.PRODUCT + ")", headers.get().get("User-Agent"));
    }

    @Test
    public void loginGivesTheTokensAndMapsItsErrors() throws Exception {
        String[] first = login();
        assertEquals(3, first.length);
        assertNotEquals(first[1], login()[1]);

        assertEquals(BuzzStoreApi.ApiError.INVALID_ID_PW, loginError(USER_ID, "wrong"));
        BuzzStoreApi.init("unknown-app", context);
        assertEquals(BuzzStoreApi.ApiError.APP_ID_NOT_FOUND, loginError(USER_ID, StoreTestSupport.PASSWORD));
    }

    @Test
    public void balanceIsDepositsLessWithdrawals() throws Exception {
        String[] user = login();
        List<Point> newest = points(user, 1, null).points;
        assertEquals(newest.get(0).getDepositSum() - newest.get(0).getWithdrawSum(), balance(user));
    }

    @Test
    public void pointsPageOnWithTheNextCursor() throws Exception {
        String[] user = login();
        Page first = points(user, 2, null);
        Page second = points(user, 2, first.cursor);
        assertEquals(2, first.points.size());
        assertEquals(first.points.get(1).getVersion(), first.cursor);
        assertFalse(second.points.isEmpty());
        for (Point point : second.points) {
            assertNotEquals(first.points.get(0).getVersion(), point.getVersion());
            assertNotEquals(first.cursor, point.getVersion());
        }
        assertTrue(first.points.get(0).getCreatedAt().getTime() > 0);
    }

    @Test
    public void productsComeWithTheirBrands() throws Exception {
        final AtomicReference<List<Product>> products = new AtomicReference<>();
        BuzzStoreApi.products(new BuzzStoreApi.ProductsListener() {
            @Override
            public void onSuccess(List<Product> list) {
                products.set(list);
            }

            @Override
            public void onError(BuzzStoreApi.ApiError error) {
            }
        });
        await(() -> products.get() != null);
        assertEquals(3, products.get().size());
        Product ticket = products.get().get(2);
        assertEquals("Movie Ticket", ticket.getName());
        assertEquals("Cinema Nine", ticket.getBrand().getName());
        assertTrue(ticket.isSoldout());
        assertFalse(products.get().get(0).isSoldout());
    }

    @Test
    public void purchaseTakesTheSalePointOffTheBalance() throws Exception {
        String[] user = login();
        int before = balance(user);
        final AtomicReference<Object> result = new AtomicReference<>();
        Date start = new Date();
        BuzzStoreApi.purchase(user[0], user[1], user[2], "order-" + System.nanoTime(), 101, listener(result));
        await(() -> result.get() != null);
        Date end = new Date();
        Purchase purchase = (Purchase) result.get();
        assertEquals(101, purchase.getProduct().getId());
        assertEquals(1500, purchase.getSalePoint());
        // The server sends microseconds; read as milliseconds they would move the dates by minutes.
        assertFalse(purchase.getIssuedDate().before(start) || purchase.getIssuedDate().after(end));
        assertTrue(purchase.getExpiryDate().after(purchase.getIssuedDate()));
        Date created = points(user, 1, null).points.get(0).getCreatedAt();
        assertFalse(created.before(start) || created.after(end));
        assertEquals(before - 1500, balance(user));
    }

    @Test
    public void purchaseErrorsMapToTheirApiError() throws Exception {
        String[] user = login();
        Map<String, String> extra = Collections.singletonMap("campaign", "winter");
        assertEquals(BuzzStoreApi.ApiError.PRODUCT_SOLD_OUT, purchaseError(user, user[2], 103, extra));
        assertEquals(BuzzStoreApi.ApiError.NOT_ENOUGH_BALANCE, purchaseError(user, user[2], 102, null));
        assertEquals(BuzzStoreApi.ApiError.INVALID_SERVICE_TOKEN, purchaseError(user, "stale", 101, null));
        assertEquals(BuzzStoreApi.ApiError.INTERNAL_SERVER_ERROR, purchaseError(user, user[2], 999, null));
    }

    @Test
    public void configGivesAlgAndKeyThenTheWholeMap() throws Exception {
        final AtomicReference<String> alg = new AtomicReference<>();
        final AtomicReference<Map<String, Object>> map = new AtomicReference<>();
        BuzzStoreApi.config(new BuzzStoreApi.ConfigListener() {
            @Override
            public void onSuccess(String algorithm, String key) {
                assertNull(map.get());
                alg.set(algorithm + " " + key);
            }

            @Override
            public void onSuccess(Map<String, Object> configMap) {
                map.set(configMap);
            }

            @Override
            public void onError(BuzzStoreApi.ApiError error) {
                alg.set(error.name());
            }
        });
        await(() -> map.get() != null);
        assertEquals("AES/CBC/PKCS5Padding 3f8a9c2e7b1d4056", alg.get());
        assertEquals("Demo Store", map.get().get("store_name"));
    }

    private static class Page {
        List<Point> points;
        String cursor;
    }

    private static Page points(String[] user, int count, String cursor) throws InterruptedException {
        final AtomicReference<Page> page = new AtomicReference<>();
        BuzzStoreApi.points(user[0], user[1], count, cursor, new BuzzStoreApi.PointsListener() {
            @Override
            public void onSuccess(List<Point> points, String nextCursor) {
                Page result = new Page();
                result.points = points;
                result.cursor = nextCursor;
                page.set(result);
            }

            @Override
            public void onError(BuzzStoreApi.ApiError error) {
            }
        });
        await(() -> page.get() != null);
        return page.get();
    }

    private static int balance(String[] user) throws InterruptedException {
        final AtomicReference<Integer> balance = new AtomicReference<>();
        BuzzStoreApi.balance(user[0], user[1], new BuzzStoreApi.BalanceListener() {
            @Override
            public void onSuccess(int value) {
                balance.set(value);
            }

            @Override
            public void onError(BuzzStoreApi.ApiError error) {
            }
        });
        await(() -> balance.get() != null);
        return balance.get();
    }

    private static BuzzStoreApi.ApiError loginError(String id, String password) throws InterruptedException {
        final AtomicReference<BuzzStoreApi.ApiError> error = new AtomicReference<>();
        BuzzStoreApi.login(id, password, new BuzzStoreApi.LoginListener() {
            @Override
            public void onSuccess(String userId, String userToken, String serviceToken) {
            }

            @Override
            public void onError(BuzzStoreApi.ApiError apiError) {
                error.set(apiError);
            }
        });
        await(() -> error.get() != null);
        return error.get();
    }

    private static BuzzStoreApi.ApiError purchaseError(String[] user, String serviceToken, int productId,
            Map<String, String> extra) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        BuzzStoreApi.purchase(user[0], user[1], serviceToken, "order-" + System.nanoTime(), productId, extra, listener(result));
        await(() -> result.get() != null);
        return (BuzzStoreApi.ApiError) result.get();
    }

    private static BuzzStoreApi.PurchaseListener listener(final AtomicReference<Object> result) {
        return new BuzzStoreApi.PurchaseListener() {
            @Override
            public void onSuccess(Purchase purchase) {
                result.set(purchase);
            }

            @Override
            public void onError(BuzzStoreApi.ApiError error) {
                result.set(error);
            }
        };
    }
}
