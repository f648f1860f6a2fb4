package com.jalvalin.anyscreen.device;

/**
 * 设备类型
 */
public class DeviceType {

    /**普通设备*/
    public static final int TYPE_NORMAL = 0;
    /**平板设备*/
    public static final int TYPE_TABLET = 1;
    /**电视设备*/
    public static final int TYPE_TELEVISION = 2;

}
