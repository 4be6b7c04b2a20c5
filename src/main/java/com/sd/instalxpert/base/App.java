package com.sd.instalxpert.base;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.sd.instalxpert.utils.SessionPreferences;

/**
 * Holds the session store and the one Volley queue every request goes through, and tracks whether
 * an activity is in front.
 */
public class App extends Application {
    private static final String API_URL = "https://api.example";

    private static SessionPreferences sessionPreferences;
    private static RequestQueue requestQueue;
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        sessionPreferences = new SessionPreferences(this);
        // The system property api.url points the API at another server, such as one on this
        // machine; unset, requests go to the API as written.
        final String apiUrl = System.getProperty("api.url");
        requestQueue = Volley.newRequestQueue(this, new HurlStack(apiUrl == null ? null : new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                return url.startsWith(API_URL) ? apiUrl + url.substring(API_URL.length()) : url;
            }
        }));
    }

    public static SessionPreferences getSessionPreferences() {
        return sessionPreferences;
    }

    public static void addRequest(Request<?> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
