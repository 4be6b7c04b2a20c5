/*
 * Drives two web view clients by calling their callbacks directly under Robolectric and checks
 * what follows. InstalxpertWebviewClient hands a login page off to BaseActivity once USER_ID and
 * USER_TOKEN cookies exist, saving both to the session. InstalxpertBaseWebviewClient adds an
 * X-APPNAME query parameter to followed links, sends PDF links to another activity and reloads a
 * failed URL once. Robolectric shadows report the intents started and the view's last loaded URL.
 */
package com.sd.instalxpert.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sd.instalxpert.BaseActivity;
import com.sd.instalxpert.LoginActivity;
import com.sd.instalxpert.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewClientsTest {
    /**
     * The cookies are set against this same URL that the callbacks are given.
     */
    private static final String LOGIN = "https://portal.example/es/members/login";

    @Test
    public void loginCookiesStoreTheSessionAndOpenBaseActivity() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // on a device the web view the client serves allows this
        CookieSyncManager.createInstance(activity);
        InstalxpertWebviewClient client = new InstalxpertWebviewClient(activity, "https://portal.vendor.example/x");
        // This is the state before the cookies are set: the same callback later hands off once
        // both cookies exist, so the cookies are what triggers it.
        client.onPageFinished(null, LOGIN);
        assertNull(shadowOf(activity).getNextStartedActivity());

        CookieManager.getInstance().setCookie(LOGIN, "USER_ID=1001");
        CookieManager.getInstance().setCookie(LOGIN, "USER_TOKEN=abc");
        client.onPageStarted(null, LOGIN, null);
        client.onLoadResource(null, LOGIN + "/style.css");
        client.onPageFinished(null, LOGIN);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        // The second constructor argument comes back as the detailUrl extra of the started
        // BaseActivity.
        assertEquals("https://portal.vendor.example/x", started.getStringExtra("detailUrl"));
        assertEquals("1001", App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, ""));
        assertEquals("abc", App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, ""));
        // The login activity finishes itself on hand-off, leaving BaseActivity in its place.
        assertTrue(activity.isFinishing());
        // the three callbacks hand off once
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clears the session values stored above, so the second activity starts with no login
        // values.
        App.getSessionPreferences().clear();
        LoginActivity other = Robolectric.setupActivity(LoginActivity.class);
        // Clearing the session leaves the cookies in CookieManager, so this client hands off
        // straight away. With an empty detail URL, the intent carries no detailUrl extra at all.
        new InstalxpertWebviewClient(other, "").onPageFinished(null, LOGIN);
        assertFalse(shadowOf(other).getNextStartedActivity().hasExtra("detailUrl"));
    }

    @Test
    public void baseClientMarksLinksHandsOnPdfsAndRetriesOnce() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        WebView view = new WebView(activity);
        InstalxpertBaseWebviewClient client = new InstalxpertBaseWebviewClient(activity);

        // The parameter joins the existing query with & and stays ahead of the #f fragment.
        client.shouldOverrideUrlLoading(view, "https://portal.example/a?x=1#f");
        assertEquals("https://portal.example/a?x=1&X-APPNAME=instalexpert#f", shadowOf(view).getLastLoadedUrl());
        // A URL that already carries the parameter is loaded unchanged, so the parameter is never
        // added twice.
        client.shouldOverrideUrlLoading(view, "https://portal.example/b?X-APPNAME=instalexpert");
        assertEquals("https://portal.example/b?X-APPNAME=instalexpert", shadowOf(view).getLastLoadedUrl());

        // The .PDF extension matches despite its case, and the link is handed to a started
        // activity as its data.
        client.shouldOverrideUrlLoading(view, "https://portal.example/files/doc.PDF");
        assertEquals("https://portal.example/files/doc.PDF", shadowOf(activity).getNextStartedActivity().getDataString());

        view.loadUrl("https://portal.example/c");
        client.onPageFinished(view, "https://portal.example/c");
        // A finished page whose URL lacks the parameter is reloaded with it, here after ? because
        // the URL has no query.
        assertEquals("https://portal.example/c?X-APPNAME=instalexpert", shadowOf(view).getLastLoadedUrl());

        // The first error reloads the failing URL. The second error, even for a different URL,
        // loads nothing new, so this client retries only once.
        client.onReceivedError(view, -2, "down", "https://portal.example/d");
        assertEquals("https://portal.example/d", shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, -2, "down", "https://portal.example/e");
        assertEquals("https://portal.example/d", shadowOf(view).getLastLoadedUrl());
    }
}
