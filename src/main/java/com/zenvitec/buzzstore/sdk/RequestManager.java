/*
 * Keeps one Volley request queue for the process. init creates it on the first call only; an
 * addToQueue call made before init meets a null instance and throws a NullPointerException.
 */
package com.zenvitec.buzzstore.sdk;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

@SuppressWarnings("ALL")
class RequestManager {

    private static RequestManager instance;

    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    static void init(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
    }

    static RequestManager getInstance() {
        return instance;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    static <T> void addToQueue(Request<T> req) {
        getInstance().getRequestQueue().add(req);
    }
}
