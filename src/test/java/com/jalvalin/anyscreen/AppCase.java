package com.jalvalin.anyscreen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvalin.anyscreen.activity.MainActivity;
import com.jalvalin.anyscreen.activity.ReceiveActivity;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.net.NetworkService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import host.AppHost;

/** Starts the app in its host, on loopback, and helps the tests act as its user and its peers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
    protected AppHost host;
    protected MainActivity main;

    protected void start() {
        host = new AppHost();
        main = host.start();
    }

    @After
    public void endApp() {
        // host is null when a test never called start; only the static state below is reset then.
        if (host != null) {
            // The projection is stopped and the urgent listener closed first, so that the ports
            // they hold are free for the next test.
            main.findViewById(R.id.bn_stop_projection).performClick();
            if (NetworkService.getInstance() != null) {
                NetworkService.getInstance().stopReceiveUrgent();
            }
            // A copy is walked, so the loop still works if release changes mScreenList.
            for (DeviceScreen screen : new ArrayList<>(DeviceUtils.mScreenList)) {
                if (screen.getWindow() != null) {
                    screen.getWindow().release();
                }
            }
            host.stop();
        }
        // These statics outlive a test within one JVM; left set, the next test would see the
        // previous screens and ports.
        DeviceUtils.mScreenList.clear();
        DeviceUtils.mScreenPortList.clear();
        DeviceUtils.mProjectionDevice = null;
        ReceiveActivity.mSwitchDeviceScreen = null;
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // Fails with the awaited thing named if it has not happened within 20000 ms.
        assertTrue("timed out waiting for " + what, host.runUntil(condition, 20000));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean toastShown(String text) {
        // Only the latest toast counts; a matching toast followed by another one is not found.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The device list's row that shows this address, or null. */
    protected View row(String ip) {
        return host.row(ip);
    }

    protected int rows() {
        return ((ListView) main.findViewById(R.id.lv_devices)).getAdapter().getCount();
    }

    /** The user taps the projection button of the app's own row, once it is listed. */
    protected void tapProjection() {
        // The app runs on loopback, so its own row shows 127.0.0.1.
        waitFor("the app's own row", () -> row("127.0.0.1") != null);
        row("127.0.0.1").findViewById(R.id.bn_projection).performClick();
    }

    /** Projects this screen to the app itself, and waits for the first frame on the receiver. */
    protected DeviceScreen project() {
        tapProjection();
        waitFor("a frame on the receiver", () -> !DeviceUtils.mScreenList.isEmpty()
                && lastFrame(DeviceUtils.mScreenList.getFirst()) != null);
        return DeviceUtils.mScreenList.getFirst();
    }

    /** The last frame that the receiver drew on this screen, or null. */
    protected static Bitmap lastFrame(DeviceScreen screen) {
        // Read by reflection from the private field mBitmap; renaming that field breaks every
        // caller.
        return ReflectionHelpers.getField(screen, "mBitmap");
    }

    /** A peer at that loopback address sends one message to the app's port. */
    protected static void sendFrom(String fromIp, int port, byte[] data) throws Exception {
        try (Socket socket = new Socket()) {
            // Binding to the given 127.0.0.x address is what makes the app see the message come
            // from that peer.
            socket.bind(new InetSocketAddress(fromIp, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    /** Opens the service's urgent listener on 32712, as a projection does, and waits until it listens. */
    protected void listenUrgent() {
        AtomicBoolean listening = new AtomicBoolean();
        host.service().startReceiveUrgent((isSuccess, serverSocket, port) -> listening.set(isSuccess));
        waitFor("the urgent listener", listening::get);
    }

    /** A peer at that loopback address asks the app to show its screen; returns the screen once it listens. */
    protected DeviceScreen peer(String fromIp) throws Exception {
        waitFor("the message listener", () -> ReflectionHelpers.getField(host.service(), "mReceiveMessageSocket") != null);
        // 32711 takes messages; the newline ends one message.
        sendFrom(fromIp, 32711, ("request_projection:" + info("654321", "Peer", 0, "") + "\n").getBytes());
        // Waits for mScreenSocket too, so the frame port is listening before anyone sends frames
        // to it.
        waitFor("the screen of " + fromIp, () -> DeviceUtils.findDeviceScreenByIp(fromIp) != null
                && ReflectionHelpers.getField(DeviceUtils.findDeviceScreenByIp(fromIp), "mScreenSocket") != null);
        return DeviceUtils.findDeviceScreenByIp(fromIp);
    }

    protected static String info(String id, String model, int type, String mac) {
        // Fields are joined by NUL characters: info("654321", "Peer", 0, "") gives 654321, Peer, 0
        // and an empty MAC.
        return id + "\0" + model + "\0" + type + "\0" + mac;
    }

    /** A peer at that loopback address broadcasts its device info, as UDPBroadcastSend does. */
    protected static void announceFrom(String fromIp, String info) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(fromIp, 0))) {
            byte[] data = info.getBytes();
            // 32710 takes discovery datagrams; UDP may lose one, so callers repeat it.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 32710));
        }
    }
}
