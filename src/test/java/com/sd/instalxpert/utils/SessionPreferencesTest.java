/*
 * Checks that a value put through App's session preferences is read back by a fresh
 * SessionPreferences. It also checks that opening the "Instalxpert" Tray store at version 2 first
 * makes the next SessionPreferences find that value gone.
 */
package com.sd.instalxpert.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sd.instalxpert.base.App;

import net.grandcentrix.tray.TrayPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionPreferencesTest {

    @Test
    public void valuesSurviveANewInstanceAndARaisedVersionClearsThem() {
        Context context = RuntimeEnvironment.getApplication();
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, "1001");
        assertEquals("1001", new SessionPreferences(context).getString(SessionPreferences.KEY_USER_ID, ""));

        // the store was last opened at an older version
        new TrayPreferences(context, "Instalxpert", 2);
        assertEquals("", new SessionPreferences(context).getString(SessionPreferences.KEY_USER_ID, ""));
    }
}
