package com.sd.instalxpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.SessionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startWithoutSessionClearsItAndShowsTheForm() {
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
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).create().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://portal.vendor.example/x", started.getStringExtra("detailUrl"));
        assertTrue(activity.isFinishing());
    }
}
