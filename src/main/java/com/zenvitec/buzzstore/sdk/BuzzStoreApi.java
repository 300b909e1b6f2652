/*
 * Static client for the store's REST endpoints: login, point balance, point history, product list,
 * purchase and config. init saves the app ID and starts the advertising ID fetch, and the class
 * counts as initialized only once that fetch reports back, whether it succeeds or fails. Each
 * public call first passes through deferUntilInitialized, which reposts the same call every 200 ms
 * until then. After that it queues a request built by ApiRequest.Builder with the app ID header
 * and, for user calls, the user ID and token headers. Replies are parsed into the listener's
 * success callback, and errors are mapped through getErrorStatusCode onto ApiError values.
 */
package com.zenvitec.buzzstore.sdk;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.zenvitec.buzzstore.sdk.network.ApiRequest;
import com.zenvitec.buzzstore.sdk.object.Point;
import com.zenvitec.buzzstore.sdk.object.Product;
import com.zenvitec.buzzstore.sdk.object.Purchase;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzStoreApi {
    /**
     * Trimmed app ID sent as a header on every request.
     */
    private static String appId = "";
    /**
     * True once the advertising ID fetch has finished either way; every request waits on it
     * through deferUntilInitialized.
     */
    private static boolean initialized = false;
    /**
     * True as soon as init is called, so deferUntilInitialized can tell a start still in progress
     * from no start at all.
     */
    private static boolean initStarted = false;
    private static Context context;

    /**
     * Pairs each API path with its Volley method; PURCHASE holds a placeholder that purchase fills
     * with the product ID.
     */
    private enum Endpoint {
        LOGIN("api/users/login", Request.Method.POST),
        BALANCE("api/users/points/balance", Request.Method.GET),
        POINTS("api/users/points", Request.Method.GET),
        PRODUCTS("api/products", Request.Method.GET),
        PURCHASE("api/products/{{PRODUCT_ID}}/purchase", Request.Method.POST),
		CONFIG("api/config", Request.Method.GET);

        private String relativeUrl;
        private int method;

        private String getRelativeUrl() {
            return this.relativeUrl;
        }

        private int getMethod() {
            return this.method;
        }

        Endpoint(String relativeUrl, int method) {
            this.relativeUrl = relativeUrl;
            this.method = method;
        }
    }

    public static void init(String appId, Context context) {
        Log.i("BuzzStoreApi", "init");
        // Set before any asynchronous work, so calls made right after init are deferred rather
        // than rejected.
        BuzzStoreApi.initStarted = true;
        BuzzStoreApi.appId = appId.trim();
        BuzzStoreApi.context = context;

		Prefs.init(context, "BuzzStoreApi", false);

        RequestManager.init(context);

		AdvertisingIdManager manager = new AdvertisingIdManager(context);
		// initialized is set in both branches, so a failed fetch still releases deferred calls; on
		// failure any ID saved by an earlier run is cleared.
		manager.fetchAdvertisingId(new AdvertisingIdManager.AdvertisingIdCallback() {
            @Override
            public void onIdReceived(String aId) {
                Log.d("BuzzStoreApi", aId);
                Prefs.putString("gaid", aId);
                initialized = true;
            }

            @Override
            public void onFailure() {
                Log.e("BuzzStoreApi", "Cannot get the Advertising ID");
                if (!Prefs.getString("gaid", "").equals("")) {
                    Prefs.putString("gaid", "");
                }
                initialized = true;
            }
        });
    }

    /**
     * False between init and the end of the advertising ID fetch, even though calls made in that
     * window are accepted and deferred.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static void login(final String id, final String pw, final LoginListener listener) {
        Log.i("BuzzStoreApi", "login");

        // When deferred, the arguments are captured and the whole method runs again later, this
        // check included.
        if (deferUntilInitialized(new Runnable() {
            @Override
            public void run() {
                login(id, pw, listener);
            }
        })) {
            return;
        }

        RequestManager.addToQueue(new ApiRequest.Builder(context)
                .setMethod(Endpoint.LOGIN.getMethod())
                .setRelativeUrl(Endpoint.LOGIN.getRelativeUrl())
                .addHeader("X-ZENVITEC-APP-ID", appId)
                .addParam("id", id)
                .addParam("password", pw)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String uid = jObj.optString("publisher_user_id");
                            String token = jObj.optString("token");
                            String serviceToken = jObj.optString("service_token");
                            // optString yields an empty string for a missing key, so a reply
                            // lacking any of the three values is reported as a server error rather
                            // than passed on in part.
                            if (!TextUtils.isEmpty(uid) &&
									!TextUtils.isEmpty(token) &&
									!TextUtils.isEmpty(serviceToken)) {
                                listener.onSuccess(uid, token, serviceToken);
                            } else {
                                Log.e("BuzzStoreApi", "Login fail - Invalid response");
                                listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                            }
                        } catch (JSONException e) {
                            Log.e("BuzzStoreApi", "Login fail - Cannot parse response - " + response);
                            listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("BuzzStoreApi", "Login fail : " + error);
                        // 422 means a wrong ID or password and 400 an unknown app ID; a
                        // TimeoutError arrives as 504, and a failure with no response as 500,
                        // which falls to the default.
                        switch (getErrorStatusCode(error)) {
                            case 422:  // Unprocessable Entity
                                listener.onError(ApiError.INVALID_ID_PW);
                                break;
                            case 400:  // Bad Request
                                listener.onError(ApiError.APP_ID_NOT_FOUND);
                                break;
                            case 504:  // Timeout
                                listener.onError(ApiError.TIMEOUT);
                                break;
                            default:
                                listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                break;
                        }
                    }
                })
                .build()
        );
    }

    public static void balance(final String userId, final String userToken, final BalanceListener listener) {
        Log.i("BuzzStoreApi", "points");

        if (deferUntilInitialized(new Runnable() {
            @Override
            public void run() {
                balance(userId, userToken, listener);
            }
        })) {
            return;
        }

        // User ID and token come from the caller on every call; this class keeps no user session
        // of its own.
        RequestManager.addToQueue(new ApiRequest.Builder(context)
                .setMethod(Endpoint.BALANCE.getMethod())
                .setRelativeUrl(Endpoint.BALANCE.getRelativeUrl())
                .addHeader("X-ZENVITEC-APP-ID", appId)
                .addHeader("X-ZENVITEC-USER-ID", userId)
                .addHeader("X-ZENVITEC-USER-TOKEN", userToken)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getInt throws JSONException when balance is missing or cannot be
                            // read as a number, and the catch reports that as a server error.
                            listener.onSuccess(jObj.getInt("balance"));
                        } catch (JSONException e) {
                            Log.e("BuzzStoreApi", "Balance fail - Cannot parse response - " + response);
                            listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("BuzzStoreApi", "Balance fail : " + error);
                        switch (getErrorStatusCode(error)) {
                            case 400:  // Bad Request
                                listener.onError(ApiError.APP_ID_NOT_FOUND);
                                break;
                            case 504:  // Timeout
                                listener.onError(ApiError.TIMEOUT);
                                break;
                            default:
                                listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                break;
                        }
                    }
                })
                .build()
        );
    }

    /**
     * count and cursor go out as the records and version parameters.
     */
    public static void points(final String userId, final String userToken, final int count, final String cursor, final PointsListener listener) {
        Log.i("BuzzStoreApi", "points");

        if (deferUntilInitialized(new Runnable() {
            @Override
            public void run() {
                points(userId, userToken, count, cursor, listener);
            }
        })) {
            return;
        }

        RequestManager.addToQueue(new ApiRequest.Builder(context)
                .setMethod(Endpoint.POINTS.getMethod())
                .setRelativeUrl(Endpoint.POINTS.getRelativeUrl())
                .addHeader("X-ZENVITEC-APP-ID", appId)
                .addHeader("X-ZENVITEC-USER-ID", userId)
                .addHeader("X-ZENVITEC-USER-TOKEN", userToken)
                .addParam("records", count)
                .addParam("version", cursor)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty body means no points: an empty list and a null cursor,
                            // without parsing.
                            if (response == null || response.length() == 0) {
                                listener.onSuccess(new ArrayList<Point>(), null);
                                return;
                            }
                            JSONArray jArr = new JSONArray(response);
                            String nextCursor = null;
                            List<Point> pointList = new ArrayList<>();
                            for (int i = 0; i < jArr.length(); i++) {
                                Point point = new Point(jArr.getJSONObject(i));
                                // Overwritten on each entry, so the cursor returned is the version
                                // of the last point; three points with versions v1, v2, v3 give
                                // v3.
                                nextCursor = point.getVersion();
                                pointList.add(point);
                            }
                            listener.onSuccess(pointList, nextCursor);
                        } catch (JSONException | ParseException e) {
                            Log.e("BuzzStoreApi", "Points fail - Cannot parse response - " + response);
                            listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("BuzzStoreApi", "Points fail : " + error);
                        switch (getErrorStatusCode(error)) {
                            case 400:  // Bad Request
                                listener.onError(ApiError.APP_ID_NOT_FOUND);
                                break;
                            case 504:  // Timeout
                                listener.onError(ApiError.TIMEOUT);
                                break;
                            default:
                                listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                break;
                        }
                    }
                })
                .build()
        );
    }

    public static void products(final ProductsListener listener) {
        Log.i("BuzzStoreApi", "products");

        if (deferUntilInitialized(new Runnable() {
            @Override
            public void run() {
                products(listener);
            }
        })) {
            return;
        }

        // Products need only the app ID header; no user credentials are sent.
        RequestManager.addToQueue(new ApiRequest.Builder(context)
                .setMethod(Endpoint.PRODUCTS.getMethod())
                .setRelativeUrl(Endpoint.PRODUCTS.getRelativeUrl())
                .addHeader("X-ZENVITEC-APP-ID", appId)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty body is an empty product list; otherwise each array entry
                            // becomes a Product, and one bad entry fails the whole list.
                            if (response == null || response.length() == 0) {
                                listener.onSuccess(new ArrayList<Product>());
                                return;
                            }
                            JSONArray jArr = new JSONArray(response);
                            List<Product> productList = new ArrayList<>();
                            for (int i = 0; i < jArr.length(); i++) {
                                productList.add(new Product(jArr.getJSONObject(i)));
                            }
                            listener.onSuccess(productList);
                        } catch (JSONException e) {
                            Log.e("BuzzStoreApi", "Products fail - Cannot parse response - " + response);
                            listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("BuzzStoreApi", "Products fail : " + error);
                        switch (getErrorStatusCode(error)) {
                            case 400:  // Bad Request
                                listener.onError(ApiError.APP_ID_NOT_FOUND);
                                break;
                            case 504:  // Timeout
                                listener.onError(ApiError.TIMEOUT);
                                break;
                            default:
                                listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                break;
                        }
                    }
                })
                .build()
        );
    }

    /**
     * Overload with no extra parameters; it passes null for extraParam.
     */
    public static void purchase(final String userId, final String userToken, final String serviceToken, final String orderVersion, final int productId, PurchaseListener listener) {
        purchase(userId, userToken, serviceToken, orderVersion, productId, null, listener);
    }

    /**
     * orderVersion goes out as the client_side_order_version parameter, added after any extraParam
     * entries.
     */
    public static void purchase(final String userId, final String userToken, final String serviceToken, final String orderVersion, final int productId, @Nullable final Map<String, String> extraParam, final PurchaseListener listener) {
        Log.i("BuzzStoreApi", "purchase");

        if (deferUntilInitialized(new Runnable() {
            @Override
            public void run() {
                purchase(userId, userToken, serviceToken, orderVersion, productId, extraParam, listener);
            }
        })) {
            return;
        }

        RequestManager.addToQueue(new ApiRequest.Builder(context)
                .setMethod(Endpoint.PURCHASE.getMethod())
                .setRelativeUrl(Endpoint.PURCHASE.getRelativeUrl().replace("{{PRODUCT_ID}}", String.valueOf(productId)))
                .addHeader("X-ZENVITEC-APP-ID", appId)
                .addHeader("X-ZENVITEC-USER-ID", userId)
                .addHeader("X-ZENVITEC-USER-TOKEN", userToken)
                .addHeader("X-ZENVITEC-SERVICE-TOKEN", serviceToken)
                .addParams(extraParam)
                .addParam("client_side_order_version", orderVersion)
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty body fails JSON parsing here and is reported as a server
                            // error, unlike in points and products.
                            JSONObject object = new JSONObject(response);
                            listener.onSuccess(new Purchase(object));
                        } catch (JSONException e) {
                            listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("BuzzStoreApi", "Purchase fail : " + error);
                        switch (getErrorStatusCode(error)) {
                            // getErrorStatusCode gives 422 only from a real networkResponse, so it
                            // is non-null here. The body is decoded with the charset named in the
                            // response headers, falling back to UTF-8, and its error_code picks
                            // the ApiError.
                            case 422:
                                try {
                                    JSONObject errObj = new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8")));
                                    switch (errObj.getInt("error_code")) {
                                        case 3001:  // Balance is not enough
                                            listener.onError(ApiError.NOT_ENOUGH_BALANCE);
                                            break;
                                        case 3002:
                                            listener.onError(ApiError.INVALID_WITHDRAW_REQUEST);
                                            break;
                                        case 3003:  // Duplicated order
                                            listener.onError(ApiError.DUPLICATED_ORDER_REQUEST);
                                            break;
                                        case 3007:  // Sold out
                                            listener.onError(ApiError.PRODUCT_SOLD_OUT);
                                            break;
                                        case 3018:  // service token mismatch
                                            listener.onError(ApiError.INVALID_SERVICE_TOKEN);
                                            break;
                                        default:
                                            listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                            break;
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                }
                                break;
                            case 400:  // Bad Request
                                listener.onError(ApiError.APP_ID_NOT_FOUND);
                                break;
                            case 504:  // Timeout
                                listener.onError(ApiError.TIMEOUT);
                                break;
                            default:
                                listener.onError(ApiError.INTERNAL_SERVER_ERROR);
                                break;
                        }
                    }
                })
                .build()
        );
    }

	public static void config(final ConfigListener listener) {
		Log.i("BuzzStoreApi", "config");

		if (deferUntilInitialized(new Runnable() {
			@Override
			public void run() {
				config(listener);
			}
		})) {
			return;
		}

		RequestManager.addToQueue(new ApiRequest.Builder(context)
				.setMethod(Endpoint.CONFIG.getMethod())
				.setRelativeUrl(Endpoint.CONFIG.getRelativeUrl())
				.addHeader("X-ZENVITEC-APP-ID", appId)
				.setListener(new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Both onSuccess overloads are called in turn on the same listener:
							// first with the alg and key entries, then with the whole object as a
							// map, built a second time from the same JSONObject.
							JSONObject object = new JSONObject(response);
							Map<String, Object> configMap = jsonObjectToMap(object);
							listener.onSuccess((String) configMap.get("alg"), (String) configMap.get("key"));
							listener.onSuccess(jsonObjectToMap(object));
						} catch (JSONException e) {
							Log.e("BuzzStoreApi", "Config fail - Cannot parse response - " + response);
							listener.onError(ApiError.INTERNAL_SERVER_ERROR);
						}
					}
				})
				.setErrorListener(new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("BuzzStoreApi", "Config fail : " + error);
						switch (getErrorStatusCode(error)) {
							case 400:  // Bad Request
								listener.onError(ApiError.APP_ID_NOT_FOUND);
								break;
							case 504:  // Timeout
								listener.onError(ApiError.TIMEOUT);
								break;
							default:
								listener.onError(ApiError.INTERNAL_SERVER_ERROR);
								break;
						}
					}
				})
				.build()
		);
	}

	/**
	 * Converts recursively: nested objects become maps and nested arrays become lists, while
	 * strings, numbers, booleans and JSONObject.NULL are kept as they are. Key order is not kept,
	 * since the result is a HashMap.
	 */
	private static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = object.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);

			if(value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			} else if(value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Array counterpart of jsonObjectToMap; keeps element order and recurses into nested arrays
	 * and objects.
	 */
	private static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			} else if(value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

    /**
     * Reduces any VolleyError to one status for the callers' switches. A TimeoutError counts as
     * 504 even without a response, and a server reply keeps its own code, so a real 504 also maps
     * to TIMEOUT. Anything else, a null error or a failure with no response, becomes 500, which no
     * switch names, so it ends in INTERNAL_SERVER_ERROR.
     */
    private static int getErrorStatusCode(VolleyError error) {
        if (error instanceof TimeoutError) {
            return 504;
        } else if (error != null && error.networkResponse != null) {
            return error.networkResponse.statusCode;
        } else {
            return 500;
        }
    }

    /**
     * Returns true when the call was put off and the caller must return. Before init it throws;
     * after init but before the fetch ends it posts the runnable 200 ms later. The runnable calls
     * the same public method, so this repeats until initialized. new Handler() binds to the
     * calling thread's Looper, so calls must come from a thread that has one. Example: a call at 0
     * ms with the fetch done at 350 ms is deferred at 0 and 200 ms and sent at 400 ms.
     */
    private static boolean deferUntilInitialized(Runnable runnable) {
        if (!initialized) {
            if (!initStarted) {
                throw new RuntimeException("BuzzStoreApi not correctly initialized. Please call BuzzStoreApi.init prior to other methods.");
            } else {
                new Handler().postDelayed(runnable, 200);
                return true;
            }
        }

        return false;
    }

    /**
     * TIMEOUT, INVALID_ID_PW and APP_ID_NOT_FOUND come from HTTP status codes; the last four come
     * only from the error_code in a purchase 422 body; INTERNAL_SERVER_ERROR covers every other
     * status and any reply that cannot be parsed.
     */
    public enum ApiError {
        TIMEOUT,
        INVALID_ID_PW,
        APP_ID_NOT_FOUND,
        INTERNAL_SERVER_ERROR,
        NOT_ENOUGH_BALANCE,
        INVALID_SERVICE_TOKEN,
        INVALID_WITHDRAW_REQUEST,
        DUPLICATED_ORDER_REQUEST,
        PRODUCT_SOLD_OUT;
    }

    /**
     * One successful config reply calls both onSuccess methods, the algorithm and key pair first.
     */
    public interface ConfigListener {
        void onSuccess(@NonNull String algorithm, @NonNull String key);
        void onSuccess(@NonNull Map<String, Object> configMap);
        void onError(ApiError error);
    }

    public interface PurchaseListener {
        void onSuccess(@NonNull Purchase purchase);
        void onError(ApiError error);
    }

    public interface ProductsListener {
        void onSuccess(@NonNull List<Product> products);
        void onError(ApiError error);
    }

    public interface PointsListener {
        /**
         * nextCursor is the version of the last point in the list, or null when the list is empty.
         */
        void onSuccess(@NonNull List<Point> points, String nextCursor);
        void onError(ApiError error);
    }

    public interface BalanceListener {
        void onSuccess(int balance);
        void onError(ApiError error);
    }

    public interface LoginListener {
        /**
         * Called only when all three values in the reply are non-empty.
         */
        void onSuccess(String userId, String userToken, String serviceToken);
        void onError(ApiError error);
    }

}
