/*
 * Fetches the device's advertising ID info off the main thread with AsyncTask and reports it to a
 * TaskListener: doInBackground returns the info or null, and onPostExecute turns null into onFail
 * and anything else into onSuccess.
 */
package com.zenvitec.buzzstore.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertisingIdClientAsyncTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
	TaskListener listener;
	Context context;

	AdvertisingIdClientAsyncTask(Context context, TaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Any exception from the Play services lookup is printed and becomes a null result, which
	 * dispatchResult reports as onFail.
	 */
	protected AdvertisingIdClient.Info fetchAdvertisingIdInfo(Void... params) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void dispatchResult(AdvertisingIdClient.Info result) {
		if (listener != null) {
			if (result == null) {
				listener.onFail();
			} else {
				listener.onSuccess(result);
			}
		}
	}

	@Override
	protected void onPostExecute(AdvertisingIdClient.Info result) {
		dispatchResult(result);
	}

	@Override
	protected AdvertisingIdClient.Info doInBackground(Void... params) {
		return fetchAdvertisingIdInfo(params);
	}

	public interface TaskListener {
		void onSuccess(AdvertisingIdClient.Info result);

		void onFail();
	}
}
