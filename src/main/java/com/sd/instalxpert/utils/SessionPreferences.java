/*
 * Session preference store named "Instalxpert" at version 3. It holds camera-permission, token,
 * user, login-time and detail-URL values under the key constants below.
 */
package com.sd.instalxpert.utils;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

public class SessionPreferences extends TrayPreferences {

    public static String WRITE_EXTERNAL_STORAGE = "write_external";
    public static String KEY_CAMERA_PERMISSION = "camera_permissions";

    public static String KEY_ACCESS_TOKEN = "access_token";
    public static String KEY_USER_PUSH_TOKEN = "user_push_token";
    public static String KEY_USER_ID = "user_id";
    public static String KEY_USER_TOKEN = "user_token";
    public static String KEY_LAST_LOGIN = "last_login";
    public static String KEY_DETAIL_URL = "detail_url";
    public static String KEY_FIREBASE_PUSH_TOKEN = "firebase_push_token";

    public SessionPreferences(Context context) {
        // Raising this version makes onUpgrade run on devices holding an older store.
        super(context, "Instalxpert", 3);
    }

    @Override
    protected void onCreate(int initialVersion) {
        super.onCreate(initialVersion);
    }

    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        // Removes every stored key on upgrade, so the saved user ID, token and permission flag are
        // lost; a downgrade below keeps the data as it is.
        clear();
    }

    @Override
    protected void onDowngrade(int oldVersion, int newVersion) {
    }
}
