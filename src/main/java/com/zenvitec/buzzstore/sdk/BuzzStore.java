/*
 * Opens the store screen for an app user. init stores the app and user IDs, starts an advertising
 * ID fetch into Prefs and sets up the request queue; it must run before loadStore. loadStore picks
 * a StoreType, keeps the activity weakly and asks the server to validate the saved user token. On
 * success StoreActivity starts with the IDs, token, advertising ID, store path and loading text as
 * extras. Failures go to handleValidationFailure, which either calls
 * UserTokenListener.OnNeedAPICall or revalidates, and calls OnFail after three retries.
 * setUserToken saves a new token and, once loadStore has run, validates it along the same path;
 * all of this state is static and shared.
 */
package com.zenvitec.buzzstore.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenvitec.buzzstore.sdk.network.ApiRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class BuzzStore {
	private static String appId = "";
	private static String userId = "";
	/**
	 * Set by init; validateAndLoad throws while it is still false.
	 */
	private static boolean initialized = false;
	private static Context context;
	/**
	 * Counts retries for the current load; only validateAndLoad resets it to 0, so retries started
	 * from setUserToken add to the same count.
	 */
	private static int retryCount = 0;
	/**
	 * Held weakly so a pending validation does not keep a closed activity alive; null until the
	 * first loadStore, which makes setUserToken skip validation.
	 */
	private static WeakReference<Activity> activityRef;
	private static UserTokenListener userTokenListener = null;
	private static StoreType storeType = StoreType.DEFAULT;
	private static String loadingText = null;
	private static float loadingTextSize = 0;

	private interface ValidationCallback {
		void onValidated();
		void onValidationFailed(boolean needToReset);
	}

	public interface UserTokenListener {
		void OnNeedAPICall();
		void OnFail();
	}

	/**
	 * Each type carries the path that StoreActivity receives under urlKey.
	 */
	public enum StoreType {
		DEFAULT("m/"),
		COUPONS("m/#/coupons"),
		POINTS("m/#/points");

		private String relativeUrl;

		StoreType(String relativeUrl) {
			this.relativeUrl = relativeUrl;
		}

		private String getRelativeUrl() {
			return this.relativeUrl;
		}


	}

	public static void init(String appId, String userId, Context context) {
		Log.i("BuzzStore", "init");
		Prefs.init(context, "BuzzStore", false);
		AdvertisingIdManager manager = new AdvertisingIdManager(context);
		// The fetch runs asynchronously, so init returns before the ID is known; a failure clears
		// any ID saved by an earlier run, so an old one is not passed on.
		manager.fetchAdvertisingId(new AdvertisingIdManager.AdvertisingIdCallback() {
			@Override
			public void onIdReceived(String aId) {
				Log.d("BuzzStore", aId);

				Prefs.putString("gaid", aId);
			}

			@Override
			public void onFailure() {
				Log.e("BuzzStore", "Cannot get the Advertising ID");
				if (!Prefs.getString("gaid", "").equals("")) {
					Prefs.putString("gaid", "");
				}
			}
		});
		RequestManager.init(context);
		ErrorMessages.init();
		// trim throws NullPointerException if either ID is null.
		BuzzStore.userId = userId.trim();
		BuzzStore.appId = appId.trim();
		BuzzStore.context = context;

		initialized = true;
	}

	public static void setUserTokenListener(UserTokenListener userTokenListener) {
		BuzzStore.userTokenListener = userTokenListener;
	}

	public static void setUserToken(final String userToken) {
		// The token is saved even when no store load is pending, so the next validation sends it.
		Prefs.putString("user_token", userToken.trim());
		if (activityRef == null) {
			return;
		}

		// A blank token skips the request and counts as a failure that needs a new token, so
		// OnNeedAPICall runs again while retries remain.
		if (!TextUtils.isEmpty(userToken.trim())) {
            validateUserToken(new ValidationCallback() {
                @Override
                public void onValidated() {
                    startStoreActivity();
                }

                @Override
                public void onValidationFailed(boolean needToReset) {
                    handleValidationFailure(needToReset);
                }
            });
        } else {
            Log.e("BuzzStore", "invalid user token is set!");
            handleValidationFailure(true);
        }
	}

	/**
	 * Only stored here; the values reach StoreActivity as extras on the next launch, null text and
	 * size 0 if this is never called.
	 */
	public static void setLoadingText(String text, float textSize) {
		loadingText = text;
		loadingTextSize = textSize;
	}

	public static void loadStore(final Activity activity) {
        storeType = StoreType.DEFAULT;
		validateAndLoad(activity);
	}

    public static void loadStore(final Activity activity, StoreType type) {
        storeType = type;
	    validateAndLoad(activity);
    }

    public static String getAppId() {
		return appId;
	}

	private static void validateAndLoad(final Activity activity) {
		// Each load starts a fresh retry budget, before the checks below can throw.
		retryCount = 0;
		if (!initialized) {
			throw new RuntimeException("BuzzStore not correctly initialized. Please call BuzzStore.init prior to other methods.");
		}

		if (userTokenListener == null) {
			throw new RuntimeException("UserTokenListener is not yet implemented. Please implement it as the guide.");
		}
		activityRef = new WeakReference<>(activity);

		validateUserToken(new ValidationCallback() {
			@Override
			public void onValidated() {
				startStoreActivity();
			}

			@Override
			public void onValidationFailed(boolean needToReset) {
				handleValidationFailure(needToReset);
			}
		});
	}

    /**
     * Sends the saved token with the app and user IDs. A 403 reply means the token itself was
     * rejected, so the callback gets true and a new token is requested; any other error, including
     * no response at all, gets false and the same token is validated again.
     */
    private static void validateUserToken(final ValidationCallback callback) {
        RequestManager.addToQueue(new ApiRequest.Builder(context)
                .setMethod(Request.Method.GET)
                .setRelativeUrl("api/users/validate")
                .addHeader("X-ZENVITEC-APP-ID", appId)
                .addHeader("X-ZENVITEC-USER-ID", userId)
                .addHeader("X-ZENVITEC-USER-TOKEN", Prefs.getString("user_token", ""))
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseMsg) {
                        Log.d("BuzzStore", "Validation success");
						if (callback != null) {
							callback.onValidated();
						}
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            Log.e("BuzzStore", "Validation fail - Invalidate user token");
                            if (callback != null) {
                                callback.onValidationFailed(true);
                            }
                        } else {
                            Log.e("BuzzStore", "Validation fail");
                            if (callback != null) {
                                callback.onValidationFailed(false);
                            }
                        }
                    }
                })
                .build()
        );
    }

	private static void handleValidationFailure(boolean needToReset) {
		// canRetry holds while retryCount is below 3: failures at counts 0, 1 and 2 each retry and
		// raise it, so the fourth failure of one load reaches OnFail.
		if (canRetry()) {
			retryCount++;
			if (needToReset) {
				// The load goes on only if setUserToken is then called, which validates again
				// without resetting retryCount.
				userTokenListener.OnNeedAPICall();
			} else {
				validateUserToken(new ValidationCallback() {
					@Override
					public void onValidated() {
						startStoreActivity();
					}

					@Override
					public void onValidationFailed(boolean needToReset) {
						handleValidationFailure(needToReset);
					}
				});
			}
		} else {
			if (userTokenListener != null) {
                userTokenListener.OnFail();
            }
		}
	}

	private static boolean canRetry() {
		if (retryCount >= 3) {
			return false;
		}
		return true;
	}

	private static void startStoreActivity() {
        // Returns quietly if the activity was collected or is finishing, so a late validation
        // reply opens nothing.
        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra(StoreActivity.appIdKey, appId);
        intent.putExtra(StoreActivity.userIdKey, userId);
        intent.putExtra(StoreActivity.userTokenKey, Prefs.getString("user_token", ""));
        // Empty when the advertising ID fetch has failed or not yet finished.
        intent.putExtra(StoreActivity.gaidKey, Prefs.getString("gaid", ""));
        intent.putExtra(StoreActivity.urlKey, storeType.getRelativeUrl());
		intent.putExtra(StoreActivity.loadingTextKey, loadingText);
		intent.putExtra(StoreActivity.loadingSizeKey, loadingTextSize);
        activity.startActivity(intent);
	}
}
