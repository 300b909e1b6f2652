package com.zenvitec.buzzstore.sdk;

import static com.zenvitec.buzzstore.sdk.StoreTestSupport.APP_ID;
import static com.zenvitec.buzzstore.sdk.StoreTestSupport.USER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenvitec.buzzstore.sdk.network.ApiRequest;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        StoreTestSupport.startServer();
        BuzzStore.init(APP_ID, USER_ID, context);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private StoreActivity open(String loadingText, float loadingSize) {
        Intent intent = new Intent(context, StoreActivity.class)
                .putExtra(StoreActivity.appIdKey, APP_ID)
                .putExtra(StoreActivity.userIdKey, USER_ID)
                .putExtra(StoreActivity.userTokenKey, "token-1")
                .putExtra(StoreActivity.gaidKey, "gaid-1")
                .putExtra(StoreActivity.urlKey, "m/#/coupons");
        if (loadingText != null) {
            intent.putExtra(StoreActivity.loadingTextKey, loadingText).putExtra(StoreActivity.loadingSizeKey, loadingSize);
        }
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheStorePageWithTheUserHeadersAndQuery() {
        StoreActivity activity = open(null, 0f);
        ShadowWebView webView = shadowOf(activity.webView);

        String prefix = ApiRequest.BASE_URL + "m/#/coupons?q=";
        assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().startsWith(prefix));
        String q = Uri.decode(webView.getLastLoadedUrl().substring(prefix.length()));
        assertEquals("ifa=gaid-1&sdk_version=1100&package=" + context.getPackageName(),
                new String(Base64.decode(q, Base64.NO_WRAP)));
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals(APP_ID, headers.get(ApiRequest.HEADER_APP_ID));
        assertEquals(USER_ID, headers.get(ApiRequest.HEADER_USER_ID));
        assertEquals("token-1", headers.get(ApiRequest.HEADER_USER_TOKEN));
        assertEquals(View.VISIBLE, activity.indicatorProgress.getVisibility());
    }

    @Test
    public void loadingTextComesFromTheExtrasOrTheDefaults() {
        StoreActivity given = open("Wait", 24f);
        assertEquals("Wait", given.loadingText.getText().toString());
        assertEquals(sp(24f), given.loadingText.getTextSize(), 0.01f);

        StoreActivity plain = open(null, 0f);
        assertEquals("Opening...", plain.loadingText.getText().toString());
        assertEquals(sp(18f), plain.loadingText.getTextSize(), 0.01f);
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
    }

    @Test
    public void pageScriptReachesTheBridge() {
        StoreActivity activity = open(null, 0f);
        StoreJsBridge bridge = (StoreJsBridge) shadowOf(activity.webView).getJavascriptInterface("BuzzStore");

        bridge.showLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.loadingProgress.getVisibility());
        bridge.hideLoading();
        bridge.hideIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.loadingProgress.getVisibility());
        assertEquals(View.GONE, activity.indicatorProgress.getVisibility());
        assertEquals(View.GONE, activity.loadingText.getVisibility());

        bridge.showToast("Saved", "long");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        bridge.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailLinksGoToAMailAppAndLoadErrorsShowTheErrorPage() {
        StoreActivity activity = open(null, 0f);
        ShadowWebView webView = shadowOf(activity.webView);
        WebViewClient client = webView.getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:help@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:help@example.com"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, ApiRequest.BASE_URL + "m/"));

        client.onReceivedError(activity.webView, WebViewClient.ERROR_IO, "io", "http://x/");
        assertNull(webView.getLastLoadData());

        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://x/a?b=1&c='2'");
        assertEquals("base64", webView.getLastLoadData().encoding);
        String page = new String(Base64.decode(webView.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<title>BuzzStore Error Page</title>"));
        assertTrue(page, page.contains("Page failed to load.<br>Please try again later"));
        assertTrue(page, page.contains("location.replace('http://x/a?b=1&amp;c=\\'2\\'')\">Page reload</Button>"));

        Locale.setDefault(Locale.KOREAN);
        BuzzStore.init(APP_ID, USER_ID, context);
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://x/");
        assertTrue(new String(Base64.decode(webView.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8)
                .contains(">다시 시도</Button>"));
    }
}
