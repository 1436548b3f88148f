package com.evdedex.infra.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.infra.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * This class encapsulates the interactions with preferences related to Log mechanism
 *
 * **/
public class LogPreferences {

    /**
     * Null until initialize runs; until then every method here does nothing or returns null.
     */
    private SharedPreferences preferences;

    /**
     * Method used to initialize the class
     * **/
    public final void initialize(Context applicationContext) {
        // Only the first call opens the file; later calls keep that instance and ignore their
        // context.
        if (this.preferences == null) {
            Logger.INSTANCE.info("LogPreferences", "Initializing log preferences....");
            // Mode 0 is Context.MODE_PRIVATE, so the log file is readable only by this app.
            this.preferences = applicationContext.getSharedPreferences("lp_log_shared_pref", 0);
        }
    }

    /**
     * Method used to create {@link String} key by the brandId and log service type
     * return {String} key
     * **/
    public final String createKey(String brandId, String logServiceType) {
        // Service type comes first, e.g. createKey("b1", "svc") gives "svc::b1"; keys for the same
        // service and brand collide on purpose, so saveLogs replaces the earlier set.
        return logServiceType + "::" + brandId;
    }

    /**
     * Method used to save list of {@link String} logs in preferences
     *
     * @param {String} key, the key to save the logs with
     * @param {HashSet<String>} logs, list of String logs
     * **/
    public final void saveLogs(String key, HashSet<String> logs) {
        Logger.INSTANCE.debug("LogPreferences", "Storing logs in preferences");

        SharedPreferences sharedPreferences = this.preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Replaces any set already stored under the key. The caller must not change the
                // logs set after passing it in.
                SharedPreferences.Editor putStringSet = editor.putStringSet(key, logs);
                if (putStringSet != null) {
                    // apply updates memory at once and writes to disk in the background, so a
                    // following getLogs sees the new set.
                    putStringSet.apply();
                }

            }
        }

    }

    /**
     * Method used to get logs saved in preferences
     *
     * @return Set<String>, list of String logs
     * **/
    public final Set<String> getLogs(String key) {
        Logger.INSTANCE.debug("LogPreferences", "Return logs from preferences");

        SharedPreferences sharedPreferences = this.preferences;
        // Null both when preferences are not initialized and when nothing is stored under the key.
        // The returned set must not be modified; copy it before changing it.
        return sharedPreferences != null ? sharedPreferences.getStringSet(key, null) : null;

    }

    /**
     * Method used to remove logs saved in preferences
     *
     * **/
    public final void removeLogs(String key) {
        Logger.INSTANCE.debug("LogPreferences", "Clear logs from preferences for a key: {" + key + "}");
        SharedPreferences sharedPreferences = this.preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                SharedPreferences.Editor remove = editor.remove(key);
                if (remove != null) {
                    remove.apply();
                }

            }
        }
    }
}
