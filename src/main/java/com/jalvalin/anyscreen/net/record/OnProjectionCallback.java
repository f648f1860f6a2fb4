package com.jalvalin.anyscreen.net.record;

import com.jalvalin.anyscreen.device.Device;

/**
 * Receives connection events for a projection session; TransferScreen calls onDisconnect on the
 * main handler.
 */
public interface OnProjectionCallback {
    /**
     * 客户端接入回调
     *
     * @param deviceInfo 设备身份信息
     */
    void onDeviceAccess(Device deviceInfo);

    /**
     * 无msg提示的连接回调
     *
     * @param ok       是否连接成功
     * @param fromIp
     */
    void onConnected(boolean ok, String fromIp);


    /**
     * 取消无响应的连接
     *
     * @param fromIp
     */
    void onConnectCanceled(String fromIp);

    /**
     * 客户端断开回调
     *
     * @param ip
     * @param port
     */
    void onDisconnect(String ip, int port);
}
