/*
 * Serializable record of a device: DeviceDB fills model, mac, type and the blacklist flag from
 * stored rows. The network fields (ip, connectId, bssid, response time, fail count) start empty or
 * zero, and the list adapter shows ip and deviceId.
 */
package com.jalvalin.anyscreen.device;

import java.io.Serializable;

public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    public int deviceType;
    public String deviceId = "";
    public String model = "";
    public String mac = "";
    public boolean isBlack;
    public boolean isOnline = true;

    public String ip = "";
    public String connectId = "";
    public String bssid = "";
    public long lastResponseTime;
    public int failCount = 0;

    public Device() {
    }

    public Device(String model, String mac, int deviceType, boolean isBlack) {
        this.model = model;
        this.mac = mac;
        this.deviceType = deviceType;
        this.isBlack = isBlack;
    }

}
