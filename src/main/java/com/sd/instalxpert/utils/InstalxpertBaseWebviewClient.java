/*
 * Keeps navigation inside the WebView and tags each loaded URL with an X-APPNAME query marker.
 * Links whose last path segment ends in a pdf extension are the exception and go to an external
 * viewer. shouldOverrideUrlLoading and onPageFinished both route URLs through injectIsParams, and
 * onReceivedError retries one failing load per client instance.
 */
package com.sd.instalxpert.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InstalxpertBaseWebviewClient extends WebViewClient {
    private Activity baseActivity;

    boolean reload = false;

    public InstalxpertBaseWebviewClient(Activity activity){
        baseActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("====", "===shouldOverrideUrlLoading");

        if(Uri.parse(url).getPathSegments().size()>0) {
            // Takes the text after the last dot of the last segment, so "docs/file.PDF" gives
            // "PDF". A segment with no dot yields the whole segment, since lastIndexOf returns -1
            // and the substring starts at 0.
            String extension = Uri.parse(url).getLastPathSegment().substring(Uri.parse(url).getLastPathSegment().lastIndexOf(".") + 1);
            if (extension.equals("pdf") || extension.equals("PDF")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);

                return true;
            }
        }

        // Returning true after loading the marked URL stops the WebView from also loading the
        // unmarked one.
        String finalUrl = injectIsParams(url);
        view.loadUrl(finalUrl);

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("====", "===onPageFinished");

        // The reload's own finish sees the marker in the current URL and stops, so each unmarked
        // page is reloaded once.
        if (!view.getUrl().contains("X-APPNAME=instalexpert")) {
            String finalUrl = injectIsParams(url);
            view.loadUrl(finalUrl);
        }
    }

    private boolean refreshed;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("====", "===onReceivedError");

        // refreshed is never reset, so only the first error seen by this client is retried and
        // later ones are ignored.
        if (!refreshed) {
            view.loadUrl(failingUrl);
            refreshed = true;
        }
    }

    /**
     * Appends the marker to the query, before any fragment, unless X-APPNAME already appears
     * anywhere; null is returned as is. For example, "a/b" becomes "a/b?X-APPNAME=instalexpert"
     * and "a?x=1#f" becomes "a?x=1&X-APPNAME=instalexpert#f".
     */
    private static String injectIsParams(String url) {
        if (url != null && !url.contains("X-APPNAME")) {
            String fragment = url.contains("#") ? url.substring(url.indexOf('#')) : "";
            url = url.substring(0, url.length() - fragment.length());
            if (url.contains("?")) {
                url += "&X-APPNAME=instalexpert";
            } else {
                url += "?X-APPNAME=instalexpert";
            }
            url += fragment;
        }
        return url;
    }
}
