/*
 * Wraps one private SharedPreferences file in synchronized getters and setters, so calls on the
 * same instance run one at a time. Each write commits before it returns. The two path getters fall
 * back to the public Downloads or Music directory, and getStoreUrl falls back to a fixed store
 * address, whenever no value is stored under their keys.
 */
package com.alralor.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

public class AppPrefs {
    SharedPreferences prefs;

    public AppPrefs(Context context) {
        // Every AppPrefs reads the same named file whatever Context it gets, so separate instances
        // see the same stored values but do not share a lock.
        prefs = context.getSharedPreferences("HUMBLEBUNDLEPREFS", Context.MODE_PRIVATE);
    }

    synchronized String getString(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }

    synchronized void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    synchronized boolean getBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    synchronized String getEbookPath() {
        // The default is worked out again on every call and is never written back, so it follows
        // the external storage directory until a value is stored under ebook_path.
        return getString("ebook_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    synchronized String getMusicPath() {
        // Like the ebook path, the Music directory default is recomputed on each call until
        // music_path is stored.
        return getString("music_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
    }

    /**
     * The store's address; the store itself until a run points it elsewhere.
     */
    synchronized String getStoreUrl() {
        return getString("store_url", "https://hr-alralor.appspot.com");
    }

    synchronized void putString(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    synchronized void putBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }
}
