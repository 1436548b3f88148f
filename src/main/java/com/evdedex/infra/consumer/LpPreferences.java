/*
 * Wraps one SharedPreferences file, "lp_shared", for the whole process and prefixes every key with
 * a module name, so modules share the file without key clashes. getInstance creates the single
 * instance lazily, and that instance opens the file from the SdkComponents application context.
 * That context must therefore be available before the first call. Reads go straight to the
 * preferences; each write opens an editor and applies it.
 */
package com.evdedex.infra.consumer;

import android.content.SharedPreferences;

import com.evdedex.infra.SdkComponents;

public class LpPreferences {

    private static volatile LpPreferences instance = null;
    private static volatile SharedPreferences prefs = null;

    private LpPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = SdkComponents.instance.getApplicationContext().getSharedPreferences("lp_shared", 0);
    }

    // Keys are namespaced as "<module>$$<key>"
    private String key(String s1, String s2) {
        // Example: module "auth" and key "token" give the stored key "auth$$token".
        return s1 + "$$" + s2;
    }

    public static LpPreferences getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists. The
        // inner check stops two threads that both saw null from building two instances, and
        // volatile makes the published instance visible to other threads.
        if (instance == null) {
            synchronized (LpPreferences.class) {
                if (instance == null) {
                    instance = new LpPreferences();
                }
            }
        }
        return instance;
    }

    public boolean containsKey(String module, String key) {
        return prefs.contains(key(module, key));
    }

    public boolean getBoolean(String module, String key, boolean defValue) {
        return prefs.getBoolean(key(module, key), defValue);
    }

    public int getInt(String module, String key, int defValue) {
        return prefs.getInt(key(module, key), defValue);
    }

    public long getLong(String module, String key, long defValue) {
        return prefs.getLong(key(module, key), defValue);
    }

    public String getString(String module, String key, String defValue) {
        return prefs.getString(key(module, key), defValue);
    }

    public void putBoolean(String module, String key, boolean val) {
        // apply() updates the in-memory values at once and writes to disk in the background,
        // reporting no failure to the caller.
        prefs.edit().putBoolean(key(module, key), val).apply();
    }

    public void putInt(String module, String key, int val) {
        prefs.edit().putInt(key(module, key), val).apply();
    }

    public void putLong(String module, String key, long val) {
        prefs.edit().putLong(key(module, key), val).apply();
    }

    public void putString(String module, String key, String val) {
        prefs.edit().putString(key(module, key), val).apply();
    }

    public void remove(String module, String key) {
        prefs.edit().remove(key(module, key)).apply();
    }
}
