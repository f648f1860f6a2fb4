/*
 * Integer codes stored in Config.accessControlMode and chosen in SettingsActivity.
 */
package com.jalvalin.anyscreen.device;

public class AccessControlMode {

    public static final int TYPE_MANUAL = 0;
    public static final int TYPE_AUTO_ALLOW = 1;
    public static final int TYPE_AUTO_DENIED = 2;

}
