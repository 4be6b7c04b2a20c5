/*
 * Unlike Tray, which keeps each module's values in a ContentProvider-backed database that several
 * processes can share, this stub writes to the module's private SharedPreferences file. It records
 * versions in a separate tray_versions file.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Tray's TrayPreferences (not served by any registry here): a named, versioned
 * key-value store kept in SharedPreferences. A new store runs onCreate, a changed version runs
 * onUpgrade or onDowngrade, then the version is recorded.
 */
public class TrayPreferences {
    private final SharedPreferences preferences;

    public TrayPreferences(Context context, String module, int version) {
        preferences = context.getSharedPreferences(module, Context.MODE_PRIVATE);
        SharedPreferences versions = context.getSharedPreferences("tray_versions", Context.MODE_PRIVATE);
        int oldVersion = versions.getInt(module, 0);
        if (oldVersion == 0) {
            onCreate(version);
        } else if (oldVersion < version) {
            onUpgrade(oldVersion, version);
        } else if (oldVersion > version) {
            onDowngrade(oldVersion, version);
        }
        versions.edit().putInt(module, version).commit();
    }

    protected void onCreate(int initialVersion) {
    }

    protected void onUpgrade(int oldVersion, int newVersion) {
    }

    protected void onDowngrade(int oldVersion, int newVersion) {
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean put(String key, long value) {
        return preferences.edit().putLong(key, value).commit();
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    public boolean clear() {
        return preferences.edit().clear().commit();
    }
}
