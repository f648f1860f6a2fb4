/*
 * Mirrors the user settings in static fields loaded from the private "config" preferences file.
 * init reads each one, defaulting to false or 0, and records the install. save writes back the
 * four user settings but not installed, which only init ever stores.
 */
package com.jalvalin.anyscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User settings, kept in SharedPreferences; init must run before save.
 */
public class Config {
    private static final String PREFS_NAME = "config";
    private static SharedPreferences mPreferences;

    /**
     * False on the first start only.
     */
    public static boolean installed;
    public static boolean isShowAllDevice;
    public static int transferMode;
    public static int rotationScreen;
    public static int accessControlMode;

    public static void init(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        installed = mPreferences.getBoolean("installed", false);
        isShowAllDevice = mPreferences.getBoolean("isShowAllDevice", false);
        transferMode = mPreferences.getInt("transferMode", 0);
        rotationScreen = mPreferences.getInt("rotationScreen", 0);
        accessControlMode = mPreferences.getInt("accessControlMode", 0);
        // Recorded for later starts; installed stays false for this one.
        if (!installed) {
            // apply writes in the background, and the field itself keeps the value read above
            // until the next start.
            mPreferences.edit().putBoolean("installed", true).apply();
        }
    }

    /**
     * Each value here comes from its static field at call time, so fields changed after this call
     * stay unsaved until save runs again.
     */
    public static void save() {
        mPreferences.edit()
                .putBoolean("isShowAllDevice", isShowAllDevice)
                .putInt("transferMode", transferMode)
                .putInt("rotationScreen", rotationScreen)
                .putInt("accessControlMode", accessControlMode)
                .apply();
    }
}
