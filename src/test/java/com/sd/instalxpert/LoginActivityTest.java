/*
 * Runs LoginActivity under Robolectric against ApiTest's server. The tests cover a start with and
 * without a stored user id, blank fields caught before any request, a refused password, and a good
 * login that stores the session and starts BaseActivity. login fills both fields and clicks the
 * button, then returns the button so callers can watch it turn disabled while the request runs.
 */
package com.sd.instalxpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.SessionPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ApiTest {

    @Test
    public void startWithoutSessionClearsItAndShowsTheForm() {
        // A leftover user token must be wiped when no user id is stored.
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, "old");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        assertEquals("", App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, ""));
    }

    @Test
    public void startWithSessionOpensBaseActivityWithTheLink() {
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, "7");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("detailUrl", "https://portal.vendor.example/x");
        // create() alone is enough for the redirect. The link in detailUrl must be passed on to
        // BaseActivity unchanged.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://portal.vendor.example/x", started.getStringExtra("detailUrl"));
        assertTrue(activity.isFinishing());
    }

    static Button login(LoginActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.email_edittext)).setText(email);
        ((TextView) activity.findViewById(R.id.password_edittext)).setText(password);
        Button button = activity.findViewById(R.id.login_button);
        button.performClick();
        return button;
    }

    @Test
    public void blankFieldsAskForThemWithoutARequest() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // A password of three spaces must count as blank.
        Button button = login(activity, "instalador@example.com", "   ");

        assertTrue(button.isEnabled());
        assertEquals("Por favor, rellena los campos email y contrase\u00f1a", ShadowToast.getTextOfLatestToast());
        // The sleep leaves time for a request to run; the access token staying empty shows that
        // none was sent.
        Thread.sleep(300);
        assertEquals("", App.getSessionPreferences().getString(SessionPreferences.KEY_ACCESS_TOKEN, ""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        final Button button = login(activity, "instalador@example.com", "wrong");

        // The button is disabled while the request is out and enabled again once the error
        // arrives, which is what the await waits for.
        assertFalse(button.isEnabled());
        await(() -> button.isEnabled());
        assertEquals("Usuario o contrase\u00f1a incorrectos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goodLoginStoresTheSessionAndOpensBaseActivity() throws Exception {
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        login(activity, "instalador@example.com", "instalador");

        await(() -> activity.isFinishing());
        assertEquals(BaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // 1001 is the user id the server returns for this account.
        assertEquals("1001", App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, ""));
        assertFalse(App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, "").isEmpty());
    }
}
