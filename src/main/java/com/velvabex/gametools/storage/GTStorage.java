/*
 * Wraps one private SharedPreferences file named GTStorage with typed get and set pairs for
 * strings, booleans, ints, floats, longs and string sets. init must run first, because every other
 * method reads the static PREFERENCES field, which is null until then. Writes use apply: memory is
 * updated at once and the disk write happens in the background, so a read right after a set
 * already sees the new value.
 */
package com.velvabex.gametools.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Key-value storage over the app's SharedPreferences; GTCore.init binds it to the app.
 */
public final class GTStorage {

    /**
     * Set by init; calling init again rebinds it.
     */
    private static SharedPreferences PREFERENCES;

    private GTStorage() {
    }

    public static void init(Context context) {
        PREFERENCES = context.getSharedPreferences("GTStorage", Context.MODE_PRIVATE);
    }

    public static boolean containsKey(String key) {
        return PREFERENCES.contains(key);
    }

    public static void remove(String key) {
        PREFERENCES.edit().remove(key).apply();
    }

    /**
     * Each key holds one type: reading a stored string as an int, for example, makes
     * SharedPreferences throw ClassCastException.
     */
    public static String getStorage(String key, String defValue) {
        return PREFERENCES.getString(key, defValue);
    }

    public static void setStorage(String key, String value) {
        PREFERENCES.edit().putString(key, value).apply();
    }

    public static boolean getStorage(String key, boolean defValue) {
        return PREFERENCES.getBoolean(key, defValue);
    }

    public static void setStorage(String key, boolean value) {
        PREFERENCES.edit().putBoolean(key, value).apply();
    }

    public static int getStorage(String key, int defValue) {
        return PREFERENCES.getInt(key, defValue);
    }

    public static void setStorage(String key, int value) {
        PREFERENCES.edit().putInt(key, value).apply();
    }

    public static float getStorage(String key, float defValue) {
        return PREFERENCES.getFloat(key, defValue);
    }

    public static void setStorage(String key, float value) {
        PREFERENCES.edit().putFloat(key, value).apply();
    }

    public static long getStorage(String key, long defValue) {
        return PREFERENCES.getLong(key, defValue);
    }

    public static void setStorage(String key, long value) {
        PREFERENCES.edit().putLong(key, value).apply();
    }

    public static Set<String> getStorage(String key, Set<String> defValue) {
        return PREFERENCES.getStringSet(key, defValue);
    }

    public static void setStorage(String key, Set<String> value) {
        PREFERENCES.edit().putStringSet(key, value).apply();
    }
}
