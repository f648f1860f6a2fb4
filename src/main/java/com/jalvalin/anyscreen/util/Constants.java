/*
 * String keys and values shared across the app, such as intent extra names and message type tags.
 */
package com.jalvalin.anyscreen.util;

public class Constants {
    public static final String DEVICE = "device";
    public static final String TYPE = "type";
    public static final String IP = "ip";

    public static final String DEVICE_SCREEN = "device_screen";
    public static final String STOP_PROJECTION = "stop_projection";


}
