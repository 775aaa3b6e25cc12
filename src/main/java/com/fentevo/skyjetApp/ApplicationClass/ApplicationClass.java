package com.fentevo.skyjetApp.ApplicationClass;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue of the app.
 */
public class ApplicationClass extends Application {
    private static final String SERVICE_ORIGIN = "https://pod-service.example";
    private static ApplicationClass mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized ApplicationClass getInstance() {
        return mInstance;
    }

    /**
     * Made on first use. When the system property pod.service.url is set (for example
     * http://127.0.0.1:8080), requests to the POD service go to that origin instead.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            final String serviceUrl = System.getProperty("pod.service.url");
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    if (serviceUrl == null || !originalUrl.startsWith(SERVICE_ORIGIN)) {
                        return originalUrl;
                    }
                    return serviceUrl + originalUrl.substring(SERVICE_ORIGIN.length());
                }
            });
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), stack);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
