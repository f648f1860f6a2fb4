package com.jalvalin.anyscreen.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.jalvalin.anyscreen.wifi.WifiUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetUtils {

    /**
     * Without the lock some devices drop the UDP broadcasts that find other devices.
     */
    public static WifiManager.MulticastLock allowMulticast(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each call makes a new lock; the caller keeps it and hands it to disableMulticast, which
        // undoes one acquire.
        WifiManager.MulticastLock lock = manager.createMulticastLock("anyscreen");
        lock.acquire();
        return lock;
    }

    /**
     * Releasing a lock that is no longer held throws, so a second call does nothing.
     */
    public static void disableMulticast(WifiManager.MulticastLock lock) {
        if (lock.isHeld()) {
            lock.release();
        }
    }

    /**
     * The Wi-Fi address, or "" when there is none.
     */
    public static String getLocalIp() {
        return WifiUtils.getIp();
    }

    /**
     * The Wi-Fi interface's hardware address as aa:bb:cc:dd:ee:ff, or "" when there is none.
     */
    public static String getMacAddr() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // b & 0xff turns the signed byte into 0 to 255 and %02x pads it, so -85 prints
                    // as ab and 10 as 0a.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The broadcast address of the Wi-Fi network, from its DHCP address and netmask; with no
     * network both are 0 and the result is 255.255.255.255.
     */
    public static String getLocalBroadcastAddress() {
        DhcpInfo dhcp = WifiUtils.getManager().getDhcpInfo();
        int ip = dhcp == null ? 0 : dhcp.ipAddress;
        int netmask = dhcp == null ? 0 : dhcp.netmask;
        return WifiUtils.intToIp((ip & netmask) | ~netmask);
    }

    public static String getIpByInetAddress(InetAddress address) {
        return address == null ? "" : address.getHostAddress();
    }
}
