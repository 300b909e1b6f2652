/*
 * Controls navigation and load failures in the store WebView. mailto links go to an email app and
 * other URLs load in place. A failed load other than an I/O error is replaced by a local page that
 * shows the localised message and a retry button that reopens the failing URL.
 */
package com.zenvitec.buzzstore.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

class StoreWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the mailto URL itself; a missing mail app
        // is only logged.
        if (url.startsWith("mailto:")) {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.i("StoreClient", "no mail app for " + url);
            }
            return true;
        }
        // false lets the WebView load every other URL normally.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.i("StoreClient", String.format("onReceivedError %d %s", errorCode, description));

        // I/O errors keep the current page instead of showing the error page
        if (errorCode == ERROR_IO) return;

        // Escaped for the JS string inside the onclick attribute
        String safeUrl = failingUrl == null ? null : failingUrl.replace("\\", "\\\\").replace("'", "\\'")
                .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");

        // Must match the title StoreActivity compares against when skipping error pages on Back.
        String pageTitle = "BuzzStore Error Page";
        // The texts come from ErrorMessages with newlines as <br>; without its init they are null
        // and format as the text null. The retry button's location.replace loads the failing URL
        // in place of the error page's history entry. In the escaped URL, backslashes are handled
        // first so the ones added before quotes are not doubled, and & goes before the other
        // entities; O'Neil becomes O\'Neil.
        String htmlData = String.format("<!DOCTYPE HTML>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"initial-scale=1\">" +
                "<title>%s</title>" +
                "<style>" +
                "p {" +
                "text-align:center;" +
                "margin-top:10em;" +
                "color:#999999;" +
                "font-size:1em;" +
                "}" +
                "Button {" +
                "display:block;" +
                "margin:auto;" +
                "color:#aaa;" +
                "padding:0.4em 1em;" +
                "font-size:1em;" +
                "background-color:#fefefe;" +
                "border:none;" +
                "border-radius:4px;" +
                "}" +
                "Button:hover {" +
                "background-color:#f9f9f9;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body style=\"background-color:#EEEEEE\">" +
                "<p>%s</p>" +
                "<Button onclick=\"location.replace('%s')\">%s</Button>" +
                "</body>" +
                "</html>", pageTitle, ErrorMessages.getHtmlMessage(9001),
                safeUrl, ErrorMessages.getHtmlMessage(9002));

        // The error page becomes its own history entry, which the activity's Back handling skips
        // by its title. Base64, as a '#' in the colours would otherwise end the page.
        view.loadData(Base64.encodeToString(htmlData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }

}
