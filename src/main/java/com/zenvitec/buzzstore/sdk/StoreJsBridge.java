/*
 * Exposes methods that page scripts call on the WebView's bridge object to show toasts, close the
 * store, and toggle the activity's spinner, progress bar and loading label. JavaScript interface
 * calls arrive off the main thread, so view changes are posted with runOnUiThread.
 */
package com.zenvitec.buzzstore.sdk;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class StoreJsBridge {
    StoreActivity activity;

    public StoreJsBridge(StoreActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showToast(String message, String length) {
        // Only the exact string long selects a long toast; anything else, null included, gives a
        // short one.
        if ("long".equals(length)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadingProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadingProgress.setVisibility(View.GONE);
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hideIndicator() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides both the progress bar started in loadStoreUrl and the label shown with it.
                activity.indicatorProgress.setVisibility(View.GONE);
                activity.loadingText.setVisibility(View.GONE);
            }
        });
    }

}
