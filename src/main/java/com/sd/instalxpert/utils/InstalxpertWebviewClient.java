/*
 * Watches a login page in a WebView and waits until the cookies for a loading URL hold non-empty
 * USER_ID and USER_TOKEN values. It then saves them with a login timestamp in the session
 * preferences, opens BaseActivity with the detail URL when one was given, and finishes the hosting
 * activity. onPageStarted and onPageFinished run this check only for URLs containing "login".
 * onPageStarted also arms isLogin, so that onLoadResource runs the check for every resource
 * afterwards. The isFinishing test in each check makes the first successful callback the only one
 * that hands off, and every link is loaded in the same WebView.
 */
package com.sd.instalxpert.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sd.instalxpert.BaseActivity;
import com.sd.instalxpert.base.App;

import java.util.Calendar;

public class InstalxpertWebviewClient extends WebViewClient {
    private Activity baseActivity;
    /**
     * Set by onPageStarted on a URL containing "login" and cleared only when onLoadResource hands
     * off.
     */
    private boolean isLogin = false;
    /**
     * An empty value means no detailUrl extra is added; it must not be null, since equals is
     * called on it.
     */
    private String detailUrl = "";

    public InstalxpertWebviewClient(Activity activity, String notifDetailUrl){
        baseActivity = activity;
        detailUrl = notifDetailUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps every link inside this WebView instead of
        // handing it to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        // Request-based variant, used from API level N on; it does the same as the string variant
        // above.
        view.loadUrl(request.getUrl().toString());
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The match is a plain substring test, so a query parameter containing "login" arms the
        // flag too.
        if (url.contains("login")){
            isLogin = true;
        }

        CookieSyncManager.getInstance().sync();
        String cookies = CookieManager.getInstance().getCookie(url);
        String user_uuid_cookie = getCookie(cookies, "USER_ID");
        String user_token_cookie = getCookie(cookies, "USER_TOKEN");

        // Requires both cookies to be present and non-empty, the host activity not finishing and
        // the URL to contain "login". The finish() call below makes isFinishing true, which blocks
        // a second hand-off.
        if (user_uuid_cookie != null && !user_uuid_cookie.equals("") && user_token_cookie != null && !user_token_cookie.equals("") && !baseActivity.isFinishing() && url.contains("login")) {

            App.getSessionPreferences().put(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().getTimeInMillis());
            App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, user_uuid_cookie);
            App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, user_token_cookie);


            Intent intent = new Intent(baseActivity, BaseActivity.class);
            if (!detailUrl.equals("")) {
                intent.putExtra("detailUrl", detailUrl);
            }
            baseActivity.startActivity(intent);
            // Finishing the hosting activity removes it from the back stack, so Back from
            // BaseActivity does not return to the login page.
            baseActivity.finish();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        CookieSyncManager.getInstance().sync();
        String cookies = CookieManager.getInstance().getCookie(url);
        String user_uuid_cookie = getCookie(cookies, "USER_ID");
        String user_token_cookie = getCookie(cookies, "USER_TOKEN");

        // Repeats the check from onPageStarted, so cookies set by the page's own response are
        // still caught even though they were not there when the load started.
        if (user_uuid_cookie != null && !user_uuid_cookie.equals("") && user_token_cookie != null && !user_token_cookie.equals("") && !baseActivity.isFinishing() && url.contains("login")) {

            App.getSessionPreferences().put(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().getTimeInMillis());
            App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, user_uuid_cookie);
            App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, user_token_cookie);

            Intent intent = new Intent(baseActivity, BaseActivity.class);
            if (!detailUrl.equals("")) {
                intent.putExtra("detailUrl", detailUrl);
            }
            baseActivity.startActivity(intent);
            baseActivity.finish();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Once armed, every resource load checks the cookies, whatever its URL. Like the page
        // callbacks, it hands off only while the caller is not finishing, so only once.
        if(isLogin) {
            CookieSyncManager.getInstance().sync();
            String cookies = CookieManager.getInstance().getCookie(url);
            String user_uuid_cookie = getCookie(cookies, "USER_ID");
            String user_token_cookie = getCookie(cookies, "USER_TOKEN");

            if (user_uuid_cookie != null && !user_uuid_cookie.equals("") && user_token_cookie != null && !user_token_cookie.equals("") && !baseActivity.isFinishing()) {

                App.getSessionPreferences().put(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().getTimeInMillis());
                App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, user_uuid_cookie);
                App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, user_token_cookie);

                isLogin = false;

                Intent intent = new Intent(baseActivity, BaseActivity.class);
                if (!detailUrl.equals("")) {
                    intent.putExtra("detailUrl", detailUrl);
                }
                baseActivity.startActivity(intent);
                baseActivity.finish();
            }
        }
    }

    private static String injectIsParams(String url) {
        if (url != null && !url.contains("X-APPNAME")) {
            if (url.contains("?")) {
                url += "&X-APPNAME=instalexpert";
            } else {
                url += "?X-APPNAME=instalexpert";
            }
        }
        return url;
    }

    /**
     * Returns the value of the first pair whose text contains cookieName, or null when cookies is
     * null or nothing matches. For example, "USER_ID=42; USER_TOKEN=ab" with "USER_TOKEN" gives
     * "ab". Only the text between the first and second '=' is kept.
     */
    private String getCookie(String cookies, String cookieName) {
        String cookieValue = null;
        if(cookies!=null) {
            String[] temp = cookies.split(";");
            for (String cookie : temp) {
                if (cookie.contains(cookieName)) {
                    // a cookie with an empty value has nothing after '='
                    String[] parts = cookie.split("=");
                    cookieValue = parts.length > 1 ? parts[1] : "";
                    break;
                }
            }
        }
        return cookieValue;
    }
}
