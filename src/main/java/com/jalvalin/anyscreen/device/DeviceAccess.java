/*
 * Plain holder for an access-list entry; DeviceDB.removeDeviceAccess reads only its mac.
 */
package com.jalvalin.anyscreen.device;

public class DeviceAccess {

    public String id;
    public String name;
    public String mac;
    public int type;
    public boolean isAllow;

    public DeviceAccess() {
    }

    public DeviceAccess(String name, String mac, int type, boolean isAllow) {
        this.name = name;
        this.mac = mac;
        this.type = type;
        this.isAllow = isAllow;
    }

}
