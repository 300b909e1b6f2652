/*
 * Builds Volley string requests against one configurable base URL. A caller creates a Builder,
 * which first collects the SDK and device default headers through HTTPHeaderBuilder. The caller
 * then sets the method, relative path, listeners, params and extra headers. build() joins the path
 * to the base URL, moves params into the query string for GET, and lays caller headers over a copy
 * of the defaults. The resulting ApiRequest only hands its stored header and param maps back to
 * Volley when the request is sent.
 */
package com.zenvitec.buzzstore.sdk.network;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest extends StringRequest {
    public static final String HEADER_USER_ID = "X-ZENVITEC-USER-ID";
    public static final String HEADER_USER_TOKEN = "X-ZENVITEC-USER-TOKEN";
    public static final String HEADER_SERVICE_TOKEN = "X-ZENVITEC-SERVICE-TOKEN";
    public static final String HEADER_APP_ID = "X-ZENVITEC-APP-ID";

    /**
     * Read once when the class loads; the buzzstore.base_url system property replaces the default
     * value.
     */
    public static final String BASE_URL = System.getProperty("buzzstore.base_url", "https://store-api.zenvitec.com/");

    private Map<String, String> headers;
    private Map<String, String> params;

    /**
     * Plain concatenation with no slash handling: the default base plus "products" gives the
     * default base followed directly by "products".
     */
    static String toAbsoluteUrl(String url) {
        return BASE_URL + url;
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param headers       the headers to send
     * @param params        the params to send
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    ApiRequest(int method, String url, Map<String, String> headers,
               Map<String, String> params,
               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.headers = headers;
        this.params = params;
    }

    /**
     * Standalone helper for per-user headers. The app id is always stored, even when it is null.
     * The user id and token are added only when non-empty, so a caller with neither gets a
     * one-entry map.
     */
    public static Map<String, String> makeHeaders(String appId, String userId, String userToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_APP_ID, appId);
        if (!TextUtils.isEmpty(userId)) {
            headers.put(HEADER_USER_ID, userId);
        }
        if (!TextUtils.isEmpty(userToken)) {
            headers.put(HEADER_USER_TOKEN, userToken);
        }
        return headers;
    }

    /**
     * Returns the map merged in build(): the defaults with caller headers laid over them.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Volley reads these as a form body only for methods that carry one; for GET, build() has
     * already put them into the URL.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        int method = Method.GET;
        String relativeUrl;
        Response.ErrorListener errorListener;
        Response.Listener<String> listener;
        Map<String, String> params;
        Map<String, String> headers;
        Map<String, String> defaultHeaders;

        /**
         * Defaults are captured here, once per Builder, so the app id, locale and time zone
         * reflect when the Builder was made, not when build() runs.
         */
        public Builder(Context context) {
            // Build default headers with HTTPHeaderBuilder.
            defaultHeaders = new HTTPHeaderBuilder(context, "BuzzStoreSDK").buzzAppId().buzzUserAgent().userAgent().language().timezone().build();
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setRelativeUrl(String url) {
            this.relativeUrl = url;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setListener(Response.Listener<String> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Values go through String.valueOf, so 5 becomes "5" and null becomes the text "null".
         * After setParams, this writes into the caller's own map.
         */
        public Builder addParam(String key, Object value) {
            if (this.params == null) {
                this.params = new HashMap<>();
            }

            this.params.put(key, String.valueOf(value));

            return this;
        }

        public Builder addParams(@Nullable Map<String, String> params) {
            if (this.params == null) {
                this.params = new HashMap<>();
            }

            if (params != null) {
                this.params.putAll(params);
            }

            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Uses the same String.valueOf conversion as addParam. A header added here later replaces
         * a default header with the same key.
         */
        public Builder addHeader(String key, Object value) {
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }
            this.headers.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Encodes each key and value as UTF-8 form data and joins the pairs with "&" in the map's
         * iteration order. {q="a b"} gives "q=a+b", a null value leaves just "q=", and an empty
         * map yields an empty string.
         */
        static String buildQueryString(Map<String, String> params) {
            StringBuilder queryBuilder = new StringBuilder();
            boolean firstParameter = true;
            for (String key : params.keySet()) {
                if (firstParameter) {
                    firstParameter = false;
                } else {
                    queryBuilder.append("&");
                }
                try {
                    queryBuilder.append(URLEncoder.encode(key, "UTF-8"))
                            .append("=");
                    if (params.get(key) != null) {
                        queryBuilder.append(URLEncoder.encode(params.get(key), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return queryBuilder.toString();
        }

        /**
         * For GET with at least one param, the query string is appended after "?". Other methods
         * keep the bare URL and send params through getParams(). Caller headers are put after the
         * defaults, so addHeader("Accept-Language", "en") replaces the locale default.
         */
        public ApiRequest build() {
            String url = ApiRequest.toAbsoluteUrl(relativeUrl);
            if (this.method == Method.GET && this.params!= null && this.params.size() > 0) {
                url += "?" + buildQueryString(this.params);
            }
            Map<String, String> headers = new HashMap<>(this.defaultHeaders);
            if (this.headers != null) {
                headers.putAll(this.headers);
            }
            return new ApiRequest(method, url, headers, params, listener, errorListener);
        }
    }
}
