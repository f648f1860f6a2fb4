/*
 * Fixed port numbers for broadcast, messaging and screen connections; SCREEN_URGENT_PORT derives
 * as 32712.
 */
package com.jalvalin.anyscreen.net;

public class NetConstants {
    public static final int BROADCAST_PORT=32710;
    public static final int MESSAGE_PORT=32711;
    public static final int SCREEN_URGENT_PORT =MESSAGE_PORT+1;
    public static final int SCREEN_DATA_PORT_FIRST =32720;
    public static final int SCREEN_URGENT_PORT_FIRST = 32740;
}
