/*
 * Shows a store web page full screen in portrait, built in code from a WebView with a spinner, a
 * horizontal progress bar and a loading label on top. Intent extras supply the page path, the
 * advertising ID, the label text and size, and the values passed to ApiRequest.makeHeaders for the
 * request headers. Page scripts reach StoreJsBridge as BuzzStore to toggle the spinner, hide the
 * bar and label, or close the activity. StoreWebViewClient handles mail links and error pages, and
 * Back skips history entries that repeat the current page or are error pages.
 */
package com.zenvitec.buzzstore.sdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.buzzstore.sdk.network.ApiRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StoreActivity extends Activity {
    WebView webView;
    ProgressBar loadingProgress;
    ProgressBar indicatorProgress;
    TextView loadingText;

    static String appIdKey = "app_id";
    static String userIdKey = "user_id";
    static String userTokenKey = "user_token";
    static String gaidKey = "gaid";
    static String urlKey = "url";
    static String loadingTextKey = "loading_text";
    static String loadingSizeKey = "loading_size";

    private final int indicatorPaddingDp = 30;
    private final int loadingTextBottomMarginDp = 60;
    private final String defaultLoadingText = "Opening...";
    private final float defaultLoadingTextSize = 18f;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("StoreActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Must run before setContentView in initViews, because window features cannot be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initViews();
        loadStoreUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            // resumeTimers restarts JavaScript timers, which are shared by all WebViews in the
            // process.
            webView.resumeTimers();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        RelativeLayout wrapperLayout = new RelativeLayout(this);

        // InitWebView
        webView = new WebView(this);
        // Consuming long clicks stops the WebView's own long-press handling, such as text
        // selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });
        webView.setLongClickable(false);

        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapperLayout.addView(webView, webviewParams);

        // InitLoadingProgress
        loadingProgress = new ProgressBar(this);
        loadingProgress.setVisibility(View.GONE);

        RelativeLayout.LayoutParams loadingProgressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingProgressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        wrapperLayout.addView(loadingProgress, loadingProgressParams);

        // InitIndicator
        float density = getResources().getDisplayMetrics().density;

        indicatorProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        indicatorProgress.setVisibility(View.GONE);
        indicatorProgress.setIndeterminate(false);

        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts dp to pixels with rounding: at density 3.0, 30 dp gives 90.5, which is
        // truncated to 90.
        int padding = (int) (indicatorPaddingDp * density + 0.5f);
        indicatorProgress.setPadding(padding, 0, padding, 0);
        indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        wrapperLayout.addView(indicatorProgress, indicatorParams);

        //InitLoadingText
        loadingText = new TextView(this);
        String text = getIntent().getStringExtra(loadingTextKey);
        loadingText.setText(text == null ? defaultLoadingText : text);

        // An absent extra and an explicit 0 both fall back to 18 sp.
        float size = getIntent().getFloatExtra(loadingSizeKey, 0f);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size == 0f ? defaultLoadingTextSize : size);

        RelativeLayout.LayoutParams loadingTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int bottomMargin = (int) (loadingTextBottomMarginDp * density + 0.5f);
        // Bottom padding on the centred label shifts its visible text upward, clear of the centred
        // progress bar.
        loadingText.setPadding(0, 0, 0, bottomMargin);
        loadingTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        wrapperLayout.addView(loadingText, loadingTextParams);

        setContentView(wrapperLayout);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Exposes the bridge to page scripts as window.BuzzStore; the bridge keeps a reference to
        // this activity.
        webView.addJavascriptInterface(new StoreJsBridge(this), "BuzzStore");
        webView.setWebViewClient(new StoreWebViewClient());
    }

    private void loadStoreUrl() {
        Map<String, String> headers = ApiRequest.makeHeaders(getIntent().getStringExtra(appIdKey), getIntent().getStringExtra(userIdKey), getIntent().getStringExtra(userTokenKey));
        webView.loadUrl(buildStoreUrl(), headers);

        // The bar fills from 0 to 100 linearly over five seconds, whatever the real loading
        // progress, and stays visible until the page calls hideIndicator.
        indicatorProgress.setVisibility(View.VISIBLE);
        indicatorProgress.setProgress(0);
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(indicatorProgress, "progress", 100);
        progressAnimator.setDuration(5000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    private String buildStoreUrl() {
        // Each value is URL-encoded before joining. The whole string is then Base64-encoded and
        // URL-encoded again, because Base64 output can contain +, / and =. The result is BASE_URL,
        // then the url extra, then ?q= and that value.
        String queryString = "ifa=" + urlEncode(getIntent().getStringExtra(gaidKey)) +
                "&sdk_version=" + urlEncode(Integer.toString(1100)) +
                "&package=" + urlEncode(getApplicationContext().getPackageName());

        String encodedQueryString = Base64.encodeToString(queryString.getBytes(), Base64.NO_WRAP);
        return String.format("%s%s?q=%s", ApiRequest.BASE_URL, getIntent().getStringExtra(urlKey), urlEncode(encodedQueryString));
    }

    @Override
    public void onBackPressed() {
        // Before Jelly Bean MR2, Back steps one page back; later versions may jump several
        // entries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            if (webView != null && webView.canGoBack()) {
                int backOffset = getBackOffset(getCurrentUrl());

                // When every earlier entry is skipped, the offset reaches past the start of the
                // history, so the activity closes instead.
                if (webView.canGoBackOrForward(backOffset)) {
                    webView.goBackOrForward(backOffset);
                } else {
                    finish();
                }

            } else {
                super.onBackPressed();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private int getBackOffset(String currentUrl) {
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        int currentIndex = backForwardList.getCurrentIndex();

        int offset = -1;
        int itemIndex = currentIndex - 1;
        while (itemIndex >= 0) {

            WebHistoryItem nextItem = backForwardList.getItemAtIndex(itemIndex);
            String url = nextItem.getUrl();

            if (url.equals(currentUrl) || nextItem.getTitle().equals("BuzzStore Error Page")) {
                offset--;
                itemIndex--;
            } else {
                break;
            }
        }

        return offset;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getCurrentUrl() {
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        WebHistoryItem currentItem = backForwardList.getCurrentItem();

        if (currentItem.getTitle().equals("BuzzStore Error Page") && backForwardList.getCurrentIndex() >= 1) {
            return backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
        } else {
            return backForwardList.getCurrentItem().getUrl();
        }
    }

    /**
     * Returns an empty string if UTF-8 is reported as unsupported.
     */
    private String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return value;
    }

}
