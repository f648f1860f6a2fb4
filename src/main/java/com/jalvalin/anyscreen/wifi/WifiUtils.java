/*
 * Registers a Wi-Fi state receiver and reads the current Wi-Fi network name and IPv4 address from
 * the system WifiManager. The lookups return an empty string, not null, when Wi-Fi is off, no
 * connection info is available, or an exception is thrown. A receiver from registerReceiver must
 * later be passed to unregisterReceiver with the same context.
 */
package com.jalvalin.anyscreen.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jalvalin.anyscreen.application.ScreenApplication;

public class WifiUtils {
    public static WifiReceiver registerReceiver(Context context) {
        WifiReceiver receiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        // Only Wi-Fi enable and disable changes match this filter, not connection or network
        // changes.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    public static void unregisterReceiver(Context context, WifiReceiver receiver) {
        // A null receiver is ignored, so this can be called even if registration never happened.
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
    }

    public static String getCurrentWifiSSID() {
        try {
            WifiManager manager = getManager();
            // The checks and the catch below make every failure path end in the empty-string
            // return.
            if (manager != null && manager.isWifiEnabled()) {
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    return checkSSID(info.getSSID());
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static WifiManager getManager() {
        return (WifiManager) ScreenApplication.getContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled() {
        WifiManager manager = getManager();
        return manager != null && manager.isWifiEnabled();
    }

    private static String checkSSID(String ssid) {
        //有的会返回 "NAME"
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 获取IP
     */
    public static String getIp() {
        try {
            WifiManager manager = getManager();
            if (manager != null && manager.isWifiEnabled()) {
                WifiInfo info = manager.getConnectionInfo();
                if (info != null) {
                    return intToIp(info.getIpAddress());
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Example: 0x0101A8C0 gives 192.168.1.1. Each shifted value is masked to one byte, so the sign
     * extension of >> does not matter. An address of 0 becomes an empty string.
     */
    public static String intToIp(int i) {
        // the last octet sits in the high byte, so addresses ending above 127 are negative ints
        return i != 0
                ? (i & 0xFF) + "." + ((i >> 8) & 0xFF)
                + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF) : "";
    }
}
