/*
 * Robolectric tests of the first run and of small helpers: the main screen's device, Wi-Fi and IP
 * labels taken from the host's loopback Wi-Fi, a help dialog only on the first start, the labels
 * when Wi-Fi is off, empty-value matching, the broadcast address derived from address and netmask,
 * and Config's first-start flag.
 */
package com.jalvalin.anyscreen;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.jalvalin.anyscreen.activity.MainActivity;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.net.NetUtils;
import com.jalvalin.anyscreen.util.TextUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

public class StartTest extends AppCase {

    @Test
    public void mainScreenShowsThisDeviceAndTheHelpOnTheFirstStartOnly() {
        start();
        assertTrue(DeviceUtils.DEVICE_ID.matches("[0-9]{6}"));
        assertEquals(DeviceUtils.DEVICE_ID, text(main, R.id.tv_current_device_id));
        assertEquals("LoopbackWifi", text(main, R.id.tv_current_wifi));
        assertEquals("127.0.0.2", text(main, R.id.tv_current_ip));
        // The help appears after a delay, so the host runs 600 ms of real time before looking for
        // it.
        host.run(600);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().contains("长按目标设备屏幕"));

        // a later start of the app shows no help
        host.stop();
        // Config.init rereads the saved first-start record, so the second start counts as a later
        // one; with no new dialog the latest dialog is still the first help.
        Config.init(RuntimeEnvironment.getApplication());
        start();
        host.run(600);
        assertSame(help, ShadowDialog.getLatestDialog());
        // the first start's device monitor has ended with its screen
        waitFor("one device monitor", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == MainActivity.class).count() == 1);
    }

    @Test
    public void mainScreenTellsWhenWifiIsOff() {
        host = new AppHost().wifi(false, "LoopbackWifi", "127.0.0.2", "255.255.255.0");
        main = host.start();
        assertEquals("Wifi没有开启", text(main, R.id.tv_current_wifi));
        assertEquals("无法获取IP地址", text(main, R.id.tv_current_ip));
        host.run(2000);
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_status).getVisibility());
    }

    @Test
    public void emptyValuesNeverMatch() {
        // equalsValue never matches empty or null values, while equals treats two nulls as equal
        // and null as different from empty.
        assertFalse(TextUtils.equalsValue("", ""));
        assertFalse(TextUtils.equalsValue(null, null));
        assertFalse(TextUtils.equalsValue("aa:bb", "aa:bc"));
        assertTrue(TextUtils.equalsValue("aa:bb", "aa:bb"));
        assertTrue(TextUtils.equals(null, null));
        assertFalse(TextUtils.equals(null, ""));
    }

    @Test
    public void broadcastAddressComesFromTheWifiAddressAndNetmask() {
        assertEquals("255.255.255.255", NetUtils.getLocalBroadcastAddress());
        new AppHost();
        assertEquals("127.0.0.255", NetUtils.getLocalBroadcastAddress());
        new AppHost().wifi(true, "Home", "192.168.10.7", "255.255.240.0");
        assertEquals("192.168.15.255", NetUtils.getLocalBroadcastAddress());
    }

    @Test
    public void configRecordsTheFirstStartAndKeepsSettings() {
        // ScreenApplication has read the settings of this first start
        assertFalse(Config.installed);
        // The rotation saved here must come back through init, which now also reports installed
        // because a start has been recorded.
        Config.rotationScreen = 270;
        Config.save();
        Config.rotationScreen = 0;
        Config.init(RuntimeEnvironment.getApplication());
        assertTrue(Config.installed);
        assertEquals(270, Config.rotationScreen);
    }
}
