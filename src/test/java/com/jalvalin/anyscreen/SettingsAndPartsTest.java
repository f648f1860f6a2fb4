/*
 * Robolectric tests of the settings and registration screens and of smaller parts: the settings
 * radio buttons against saved Config values and against a running capture, the register screen's
 * device id, clipboard and key checks, the connect dialog's keypad, the device-id overlay and
 * message dialogs, the device database and the Wi-Fi receiver. Most tests start the main screen
 * with the inherited start() and reach other screens by clicking a menu icon and pumping the host,
 * which launches each activity the app asked for; the others build RegisterActivity directly with
 * Robolectric.
 */
package com.jalvalin.anyscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvalin.anyscreen.activity.RegisterActivity;
import com.jalvalin.anyscreen.activity.SettingsActivity;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceAccess;
import com.jalvalin.anyscreen.device.DeviceDB;
import com.jalvalin.anyscreen.device.DeviceIdWindow;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.net.ConnectDlg;
import com.jalvalin.anyscreen.net.NetworkService;
import com.jalvalin.anyscreen.util.ShowUtils;
import com.jalvalin.anyscreen.util.SystemUtils;
import com.jalvalin.anyscreen.util.Utils;
import com.jalvalin.anyscreen.wifi.WifiReceiver;
import com.jalvalin.anyscreen.wifi.WifiUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class SettingsAndPartsTest extends AppCase {

    /**
     * The id must name a RadioButton in the settings layout, or the cast fails.
     */
    private boolean checked(SettingsActivity settings, int id) {
        return ((RadioButton) settings.findViewById(id)).isChecked();
    }

    /**
     * The click only queues the start of SettingsActivity; pump() lets the host launch it so that
     * activity() can find it among the running activities, and gives null if nothing was started.
     */
    private SettingsActivity openSettings() {
        main.findViewById(R.id.iv_menu_main).performClick();
        host.pump();
        return host.activity(SettingsActivity.class);
    }

    @Test
    public void settingsShowAndKeepConfig() {
        // The values are saved before start(), so the screen opens with them in place; the asserts
        // expect mode 1 to show as speed, 180 as the 180 button and access mode 2 as denied.
        Config.transferMode = 1;
        Config.rotationScreen = 180;
        Config.accessControlMode = 2;
        Config.save();
        start();
        SettingsActivity settings = openSettings();
        assertTrue(checked(settings, R.id.rb_mode_speed));
        assertTrue(checked(settings, R.id.rb_rotation_180));
        assertTrue(checked(settings, R.id.rb_access_denied));
        assertEquals("版本：1.0", text(settings, R.id.tv_version));

        // Each click must save at once: the statics are then set to -1 and Config.init reloads
        // them, so the asserts pass only if the clicks stored quality as 2, 90 degrees as 90 and
        // allow as 1.
        settings.findViewById(R.id.rb_mode_quality).performClick();
        settings.findViewById(R.id.rb_rotation_90).performClick();
        settings.findViewById(R.id.rb_access_allow).performClick();
        Config.transferMode = Config.rotationScreen = Config.accessControlMode = -1;
        Config.init(RuntimeEnvironment.getApplication());
        assertEquals(2, Config.transferMode);
        assertEquals(90, Config.rotationScreen);
        assertEquals(1, Config.accessControlMode);
    }

    @Test
    public void settingsReachTheRunningCapture() {
        start();
        DeviceScreen screen = project();
        SettingsActivity settings = openSettings();
        // The capture started by project() must take up changes while it runs; the speed button
        // must set the private compress field of the sync instance's transfer object to 30, which
        // is read by reflection.
        settings.findViewById(R.id.rb_mode_speed).performClick();
        Object transfer = ReflectionHelpers.getField(NetworkService.screenSyncInstance, "mTransferScreen");
        assertEquals(30, (int) ReflectionHelpers.getField(transfer, "compress"));
        // After a 90-degree turn each frame lies on its side, so a frame's width equals the
        // capture height; waitFor polls because frames arrive on their own schedule.
        settings.findViewById(R.id.rb_rotation_90).performClick();
        Point captureSize = Utils.getRealScreenSize();
        waitFor("turned frames", () -> lastFrame(screen).getWidth() == captureSize.y);
    }

    @Test
    public void registrationCopiesTheIdAndRefusesWrongKeys() {
        start();
        main.findViewById(R.id.iv_menu_about).performClick();
        host.pump();
        RegisterActivity register = host.activity(RegisterActivity.class);
        // The shown id must be the one SystemUtils gives for this device, and copying it must put
        // that same text on the clipboard and show the success toast.
        String deviceId = SystemUtils.getDeviceId(register);
        assertEquals(deviceId, text(register, R.id.tv_device_id));
        register.findViewById(R.id.bn_copy_device_id).performClick();
        ClipboardManager clipboard = register.getSystemService(ClipboardManager.class);
        assertEquals(deviceId, clipboard.getText().toString());
        assertTrue(toastShown("复制成功"));

        EditText key = (EditText) register.findViewById(R.id.et_key);
        // A well-formed 32-hex-digit key that does not match and an empty key must both be refused
        // the same way: the error toast, no registered state, no stored key, and the screen stays
        // open.
        for (String wrong : new String[]{"0123456789abcdef0123456789abcdef", ""}) {
            key.setText(wrong);
            register.findViewById(R.id.bn_register).performClick();
            assertTrue(toastShown("key无效"));
            assertFalse(SystemUtils.isRegistered());
            assertNull(SystemUtils.readKey(register));
            assertFalse(register.isFinishing());
        }
    }

    @Test
    public void aHexKeyOnTheClipboardFillsTheKeyField() {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = controller.get();
        ClipboardManager clipboard = register.getSystemService(ClipboardManager.class);
        // Keys are taken from the clipboard when the screen resumes: a 32-character text that is
        // not hex leaves the field empty, while 32 hex digits, upper case here, fill it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "not a key, but 32 characters lon"));
        controller.pause().resume();
        assertEquals("", text(register, R.id.et_key));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "00112233445566778899AABBCCDDEEFF"));
        controller.pause().resume();
        assertEquals("00112233445566778899AABBCCDDEEFF", text(register, R.id.et_key));

        // while the screen is shown, each new clip is checked at once
        clipboard.setPrimaryClip(ClipData.newPlainText("", "ffeeddccbbaa99887766554433221100"));
        assertEquals("ffeeddccbbaa99887766554433221100", text(register, R.id.et_key));
        // While the screen is shown, a clip that is not a key is ignored and does not clear the
        // field.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "not a key, but 32 characters lon"));
        assertEquals("ffeeddccbbaa99887766554433221100", text(register, R.id.et_key));
        // Once paused, new clips are no longer applied, so the valid key set here leaves the field
        // unchanged.
        controller.pause();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "00112233445566778899AABBCCDDEEFF"));
        assertEquals("ffeeddccbbaa99887766554433221100", text(register, R.id.et_key));
    }

    @Test
    public void backMovesTheAppToTheBackground() {
        start();
        // Back must be handled (true) without finishing the screen: after 1.5 s the activity is
        // not finishing, the bound service is still the singleton and the loopback row is still
        // listed.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        host.run(1500);
        assertFalse(main.isFinishing());
        assertSame(host.service(), NetworkService.getInstance());
        assertNotNull(row("127.0.0.1"));
    }

    @Test
    public void connectDialogReportsSixDigitsOrACancel() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final List<String> reports = new ArrayList<>();
        ConnectDlg.OnConnectListener listener = new ConnectDlg.OnConnectListener() {
            @Override
            public void onRequestConnect(String id) {
                reports.add(id);
            }

            @Override
            public void onCancel() {
                reports.add("cancel");
            }
        };
        ConnectDlg dialog = new ConnectDlg(activity);
        dialog.setOnConnectListener(listener);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        ViewGroup keyboard = (ViewGroup) shown.findViewById(R.id.vg_keyboard);
        ViewGroup cells = (ViewGroup) shown.findViewById(R.id.vg_input);
        // The keypad must have exactly twelve children so the indexes below reach the intended
        // keys.
        assertEquals(12, keyboard.getChildCount());
        // keys: 1-9 at 0-8, × at 9, 0 at 10, ← at 11
        for (int key : new int[]{0, 1, 9, 2, 3, 11, 4, 10, 5, 6, 7}) {
            keyboard.getChildAt(key).performClick();
        }
        assertEquals("3", ((TextView) cells.getChildAt(0)).getText().toString());
        // Idling the main looper runs whatever the sixth digit queued, before the report and the
        // closed dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("350678"), reports);
        assertFalse(shown.isShowing());

        // Dismissing the dialog before six digits are entered must report a cancel instead of an
        // id.
        ConnectDlg early = new ConnectDlg(activity);
        early.setOnConnectListener(listener);
        early.show();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("350678", "cancel"), reports);
    }

    @Test
    public void deviceIdWindowAndMessageDialog() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The overlay is found as the newest view in Robolectric's window-manager shadow; counting
        // views before and after checks that cancel() removes it.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        DeviceIdWindow window = new DeviceIdWindow(activity, "127.0.0.2");
        window.show();
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals("127.0.0.2", ((TextView) overlay.findViewById(R.id.tv_ip)).getText().toString());
        assertEquals(DeviceUtils.DEVICE_ID, ((TextView) overlay.findViewById(R.id.tv_device_id)).getText().toString());
        window.cancel();
        assertEquals(before, windows.getViews().size());

        // The four-argument form sets both message and title and gives a 确定 positive button; the
        // two-argument form below leaves the title empty.
        ShowUtils.msgDlg(activity, "内容", "标题", true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("内容", shadow.getMessage().toString());
        assertEquals("标题", shadow.getTitle().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ShowUtils.msgDlg(activity, "只有内容");
        assertEquals("", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void deviceDbKeepsDevicesByMac() {
        // A new Robolectric environment starts each test with empty app storage, so the MAC is
        // unknown at first.
        DeviceDB.init(RuntimeEnvironment.getApplication());
        assertFalse(DeviceDB.hasDevice("aa:bb:cc:dd:ee:ff"));
        DeviceDB.addDevice(new Device("Big TV", "aa:bb:cc:dd:ee:ff", 2, false));
        assertTrue(DeviceDB.hasDevice("aa:bb:cc:dd:ee:ff"));
        // Knowing a device does not black-list it, and an unknown MAC is not black-listed either.
        assertFalse(DeviceDB.isBlackMac("aa:bb:cc:dd:ee:ff"));
        assertFalse(DeviceDB.isBlackMac("00:00:00:00:00:01"));
        List<Device> devices = DeviceDB.getAllDevices();
        assertEquals(1, devices.size());
        assertEquals("Big TV", devices.get(0).model);
        assertEquals(2, devices.get(0).deviceType);
        // Removal takes a DeviceAccess whose last flag differs from the added Device's, yet it
        // must return true and remove the entry with the same MAC.
        assertTrue(DeviceDB.removeDeviceAccess(new DeviceAccess("Big TV", "aa:bb:cc:dd:ee:ff", 2, true)));
        assertFalse(DeviceDB.hasDevice("aa:bb:cc:dd:ee:ff"));
    }

    @Test
    public void wifiReceiverAndRegisterLink() {
        Context app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        // registerReceiver hands back the receiver so a listener can be attached; after
        // unregistering, the second broadcast must not reach it, so the count stays at 1.
        WifiReceiver receiver = WifiUtils.registerReceiver(app);
        receiver.setOnBroadcastListener((context, intent) -> received.add(intent));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        WifiUtils.unregisterReceiver(app, receiver);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // goRegister must return true and start RegisterActivity, which is read from the shadow's
        // queue of started intents.
        assertTrue(SystemUtils.goRegister(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());
    }
}
