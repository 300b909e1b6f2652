/*
 * Supplies the advertising ID through a callback, after first checking that Google Play services
 * is available. A non-empty ID is cached under the preference key gaid and reused for a day. A new
 * lookup runs only when that day has passed or nothing is cached, and a found ID is stored before
 * the callback receives it. Prefs must be initialised first, since every read and write goes
 * through it.
 */
package com.zenvitec.buzzstore.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

class AdvertisingIdManager {
    Context context;

    public AdvertisingIdManager(Context context) {
        this.context = context;
    }

    public void fetchAdvertisingId(final AdvertisingIdCallback callback) {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            Log.e("AdvertisingIdManager", "Google Play Service Not Available");
            callback.onFailure();
            return;
        }

        // Seconds since the epoch, compared with the stored request time plus 86400: with a last
        // request at 1000, a call at 87399 reuses a cached ID and one at 87400 fetches again.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        String gaid = Prefs.getString("gaid", "");

        if (currentTime >= Prefs.getInt("gaid_last_request_time", 0) + 24 * 60 * 60 || gaid.equals("")) {
            // The time is recorded before the lookup, so a failed lookup still delays the next one
            // unless no ID is cached.
            Prefs.putInt("gaid_last_request_time", currentTime);

            AdvertisingIdClientAsyncTask advertisingIdClientAsyncTask = new AdvertisingIdClientAsyncTask(context, new AdvertisingIdClientAsyncTask.TaskListener() {
                @Override
                public void onSuccess(AdvertisingIdClient.Info advertisingIdInfo) {
                    try {
                        String adId = advertisingIdInfo.getId();
                        if (!adId.equals("")) {
                            Prefs.putString("gaid", adId);
                            callback.onIdReceived(adId);
                        } else {
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                }

                @Override
                public void onFail() {
                    callback.onFailure();
                }
            });

            advertisingIdClientAsyncTask.execute();
        } else {
            callback.onIdReceived(gaid);
        }
    }

    interface AdvertisingIdCallback {
        void onIdReceived(String id);
        void onFailure();
    }
}
