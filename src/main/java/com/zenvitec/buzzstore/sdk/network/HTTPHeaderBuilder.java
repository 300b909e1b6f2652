/*
 * Collects default request headers that describe the SDK, the host app, the device, the locale and
 * the time zone. Each fluent method computes one value and puts it under its own key in a single
 * shared map. build() returns that same map, so calls made after build() still change it.
 */
package com.zenvitec.buzzstore.sdk.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zenvitec.buzzstore.sdk.BuzzStore;
import com.zenvitec.buzzstore.sdk.utils.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HTTPHeaderBuilder {
    private final String sdkName;
    private final Context context;
    private final Map<String,String> headers;

    public HTTPHeaderBuilder(Context context, String sdkName) {
        this.context = context;
        this.sdkName = sdkName;
        this.headers = new HashMap<>();
    }

    public Map<String,String> build() {
        return this.headers;
    }

    public HTTPHeaderBuilder userAgent() {
        this.headers.put("User-Agent", buildUserAgent());
        return this;
    }

    public HTTPHeaderBuilder buzzUserAgent() {
        this.headers.put("Buzz-SDK-Agent", buildBuzzUserAgent());
        return this;
    }

    public HTTPHeaderBuilder buzzAppId() {
        this.headers.put("Buzz-App-ID", getBuzzAppId());
        return this;
    }

    public HTTPHeaderBuilder language() {
        this.headers.put("Accept-Language", getLanguage());
        return this;
    }

    public HTTPHeaderBuilder timezone() {
        this.headers.put("Time-Zone", getTimeZoneId());
        return this;
    }

    /**
     * Joins the SDK agent, then "package/versionName (versionCode)", then "Android/release", then
     * the device fields in parentheses separated by semicolons. For example: "BuzzStoreSDK/1.1.0
     * (1100) <package>/<name> (<code>) Android/<release>
     * (<model>;<maker>;<device>;<brand>;<product>)".
     */
    private String buildUserAgent() {

        String platform = "Android";
        String osVersion = Build.VERSION.RELEASE;

        final StringBuilder sbUserAgent = new StringBuilder();

        sbUserAgent.append(buildBuzzUserAgent());
        sbUserAgent.append(" ");
        sbUserAgent.append(context.getPackageName()).append("/").append(AppUtils.getAppVersionName(context))
            .append(" (").append(AppUtils.getAppVersionCode(context)).append(")");
        sbUserAgent.append(" ");
        sbUserAgent.append(platform).append("/").append(osVersion);

        sbUserAgent.append(" (");
        sbUserAgent.append(Build.MODEL).append(";");
        sbUserAgent.append(Build.MANUFACTURER).append(";");
        sbUserAgent.append(Build.DEVICE).append(";");

        sbUserAgent.append(Build.BRAND).append(";");
        sbUserAgent.append(Build.PRODUCT);
        sbUserAgent.append(")");

        return sbUserAgent.toString();
    }

    /**
     * Writes a fixed version name and code after the given SDK name; the same text also starts the
     * User-Agent value.
     */
    private String buildBuzzUserAgent() {
        StringBuilder buzzSdkAgentBuilder = new StringBuilder();
        buzzSdkAgentBuilder.append(this.sdkName)
            .append("/")
            .append("1.1.0")
            .append(" (")
            .append(1100)
            .append(")");
        return buzzSdkAgentBuilder.toString();
    }

    /**
     * A RuntimeException from BuzzStore.getAppId() is logged and turned into null, so building the
     * defaults does not fail; the Buzz-App-ID entry then holds null.
     */
    private String getBuzzAppId() {
        try {
            return BuzzStore.getAppId();
        } catch (RuntimeException e) {
            Log.w("HTTPHeaderBuilder", e);
            return null;
        }
    }

    /**
     * Returns the language code only, without a region, such as "en" for an English locale.
     */
    private String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
}
