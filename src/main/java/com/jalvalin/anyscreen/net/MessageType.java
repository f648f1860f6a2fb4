/*
 * String constants sent as message content. URGENT_DATA is a single NUL character written by
 * sendUrgent, and every other constant is a colon-terminated type tag.
 */
package com.jalvalin.anyscreen.net;

public class MessageType {
    public static final String URGENT_DATA="\0";

    public static final String TYPE_REQUEST_PROJECTION="request_projection:";
    public static final String TYPE_RESPONSE_PROJECTION="response_projection:";
    public static final String TYPE_CONNECT_DENIED ="connect_denied:";
    public static final String TYPE_STOP_PROJECTION="stop_projection:";
    public static final String TYPE_PROJECTION_END="projection_end:";

    public static final String TYPE_CHANGE_DISPLAY_MODE="change_display_mode:";
    public static final String TYPE_CHANGE_WINDOW_SIZE="change_window_size:";
    public static final String TYPE_CHANGE_WINDOW_POS="change_window_pos:";

}
