/*
 * Runs whole projections on loopback, where the app is both sender and receiver, or where the test
 * plays one side. It covers a self projection and its teardown, and the frames the sender encodes
 * under Config's transfer mode and rotation. It also covers the receiver's filtering and
 * letterboxing of incoming frames, and the urgent heartbeat listener. Each way a request is
 * refused is tested: no consent, no address, a loop and a denying receiver.
 */
package com.jalvalin.anyscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvalin.anyscreen.activity.ReceiveActivity;
import com.jalvalin.anyscreen.device.AccessControlMode;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.net.MessageController;
import com.jalvalin.anyscreen.net.record.OnProjectionCallback;
import com.jalvalin.anyscreen.util.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import host.AppHost;
import host.ShadowComposedSurfaceView;

public class ProjectionTest extends AppCase {

    @Test
    public void projectsToItselfAndStops() {
        start();
        tapProjection();
        waitFor("the projection panel", () -> main.findViewById(R.id.ll_projection).getVisibility() == View.VISIBLE);
        // Until the receiver answers, the panel shows a placeholder text and the generic device
        // icon; the target's model replaces the text later.
        assertEquals("等待目标设备就绪...", text(main, R.id.tv_projection));
        ImageView icon = (ImageView) main.findViewById(R.id.iv_projection);
        assertEquals(R.drawable.ic_device_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());

        DeviceScreen screen = project();
        // The first screen a receiver opens takes port 32720, and another sender's screen takes
        // 32721, as ReceiverTest shows.
        assertEquals(32720, screen.getPort());
        assertNotNull(host.activity(ReceiveActivity.class));
        waitFor("the target's model", () -> text(main, R.id.tv_projection).equals(Build.MODEL));
        // The receiver's last bitmap has the capture size, so this self projection arrives neither
        // rotated nor scaled.
        Point captureSize = Utils.getRealScreenSize();
        assertEquals(captureSize.x, lastFrame(screen).getWidth());
        assertEquals(captureSize.y, lastFrame(screen).getHeight());

        // the sender's side of the service callback, to see the receiver's projection_end arrive
        AtomicBoolean endReached = new AtomicBoolean();
        // A dynamic proxy wraps the main activity as the service callback, so every call still
        // reaches it while onDisconnect also sets the flag.
        host.service().setCallback((OnProjectionCallback) Proxy.newProxyInstance(OnProjectionCallback.class.getClassLoader(),
                new Class<?>[]{OnProjectionCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDisconnect")) {
                        endReached.set(true);
                    }
                    return method.invoke(main, args);
                }));
        // Stopping from the sender must close the receiving activity, empty both screen lists and
        // bring the device list back.
        main.findViewById(R.id.bn_stop_projection).performClick();
        waitFor("the receiver to close", () -> host.activity(ReceiveActivity.class) == null);
        assertTrue(DeviceUtils.mScreenList.isEmpty());
        assertTrue(DeviceUtils.mScreenPortList.isEmpty());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_projection).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lv_devices).getVisibility());

        // both sides are ready for a new projection once the first one's end has reached the sender
        waitFor("projection_end at the sender", endReached::get);
        // Getting 32720 again shows that the first screen released its port.
        assertEquals(32720, project().getPort());
    }

    /** The test plays the receiver: it answers the request itself and reads the frames. */
    @Test
    public void framesFollowTransferModeAndRotation() throws Exception {
        // The sender reads these static settings when it encodes frames; the checks below expect a
        // rotated frame and JPEG quality 30.
        Config.transferMode = 1;
        Config.rotationScreen = 90;
        final AtomicReference<byte[]> jpeg = new AtomicReference<>();
        // Port 40123 is the one the fake response below names; the server closes when the block
        // ends, after the frame has been read.
        try (final ServerSocket receiver = new ServerSocket(40123)) {
            new Thread(() -> {
                try (Socket socket = receiver.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // transferTo reads until end of stream, so jpeg is set only once the sender
                    // closes the connection.
                    in.transferTo(bytes);
                    jpeg.set(bytes.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            start();
            tapProjection();
            waitFor("the request", () -> main.findViewById(R.id.ll_projection).getVisibility() == View.VISIBLE);
            sendFrom("127.0.0.1", 32711, "response_projection:40123\n".getBytes());
            waitFor("a frame", () -> jpeg.get() != null);
        }
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.get(), 0, jpeg.get().length);
        Point captureSize = Utils.getRealScreenSize();
        // Width and height are swapped against the capture size by the 90 degree rotation.
        assertEquals(captureSize.y, frame.getWidth());
        assertEquals(captureSize.x, frame.getHeight());
        assertEquals("luminance DC quantizer of JPEG quality 30", 27, firstQuantizer(jpeg.get()));
    }

    /**
     * Finds the first 0xFF 0xDB marker, a JPEG quantization table segment. After the marker come a
     * two-byte length and a precision and table id byte, so offset 5 is the table's first entry.
     * For FF DB 00 43 00 1B the result is 0x1B, 27. The bound keeps i + 5 inside the array, and -1
     * means no table was found.
     */
    private static int firstQuantizer(byte[] jpeg) {
        for (int i = 0; i < jpeg.length - 5; i++) {
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) {
                return jpeg[i + 5] & 0xff;
            }
        }
        return -1;
    }

    @Test
    public void receiverDrawsLetterboxedFramesOfItsSenderOnly() throws Exception {
        start();
        listenUrgent();
        // The peer's address is the test's loopback address; peer returns only once the screen's
        // socket listens, so the frames below can connect.
        DeviceScreen screen = peer("127.0.0.1");
        Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // A frame on the right port from an address other than the screen's device is expected to
        // be ignored; 500 ms gives it time to arrive first.
        sendFrom("127.0.0.9", screen.getPort(), jpeg.toByteArray());
        host.run(500);
        assertNull("a frame from another address is dropped", lastFrame(screen));

        sendFrom("127.0.0.1", screen.getPort(), jpeg.toByteArray());
        waitFor("the frame", () -> lastFrame(screen) != null);
        Bitmap surface = ((ShadowComposedSurfaceView) Shadow.extract(screen.getSurfaceView())).getSurfaceBitmap();
        int width = surface.getWidth();
        int height = surface.getHeight();
        // The 100 by 50 frame keeps its 2:1 shape at the surface width, so a 1080 wide surface
        // shows a 1080 by 540 image.
        assertEquals(new Point(width, width / 2), screen.getImageSize());
        int center = surface.getPixel(width / 2, height / 2);
        assertTrue(Color.red(center) > 200 && Color.green(center) < 50);
        // The rows near the top and bottom edges stay black, the bars around the centred picture.
        assertEquals(Color.BLACK, surface.getPixel(width / 2, 2));
        assertEquals(Color.BLACK, surface.getPixel(width / 2, height - 2));

        // unregistered: the app's name shows over the screen after 20 s
        waitFor("the register tip", () -> screen.getScreenLayout().getChildCount() == 2);
        TextView tip = (TextView) screen.getScreenLayout().getChildAt(1);
        assertEquals(main.getString(R.string.app_name), tip.getText().toString());
    }

    @Test
    public void urgentListenerTakesEveryHeartbeat() {
        start();
        listenUrgent();
        final AtomicInteger sent = new AtomicInteger();
        new Thread(() -> {
            // The loop stops at the first failed send, so the count reaches 60 only if every
            // heartbeat to 32712 gets through.
            while (sent.get() < 60 && MessageController.sendUrgent("127.0.0.1", 32712)) {
                sent.incrementAndGet();
            }
        }).start();
        // The check runs on the test's thread while the sending thread counts.
        waitFor("60 heartbeats", () -> sent.get() == 60);
    }

    @Test
    public void refusesWhenConsentIsRefused() {
        host = new AppHost();
        // With consent off, the host refuses the permission that projection asks for, so the tap
        // ends in the failure toast and no panel.
        host.consent = false;
        main = host.start();
        tapProjection();
        waitFor("the refusal", () -> toastShown("获取投射权限失败"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_projection).getVisibility());
    }

    @Test
    public void refusesADeviceWithoutAddressAndALoop() throws Exception {
        start();
        Device offline = new Device();
        offline.ip = null;
        // A device with a null address is refused at once with a toast; host.pump lets the main
        // thread handle it before the check.
        main.onProjectionScreen(offline, 0);
        host.pump();
        assertTrue(toastShown("目标设备不在线！"));

        listenUrgent();
        peer("127.0.0.1");
        tapProjection();
        host.pump();
        assertTrue(toastShown("该设备已经投射在当前设备，不能循环投射！"));
    }

    @Test
    public void deniedWhenTheReceiverDeniesAccess() {
        // The receiver is this same app, so under this mode it refuses the request, and neither a
        // ReceiveActivity nor a screen is made.
        Config.accessControlMode = AccessControlMode.TYPE_AUTO_DENIED;
        start();
        tapProjection();
        waitFor("the refusal", () -> toastShown("设备 " + Build.MODEL + " 拒绝连接！"));
        assertNull(host.activity(ReceiveActivity.class));
        assertTrue(DeviceUtils.mScreenList.isEmpty());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_projection).getVisibility());
    }

    @Test
    public void rowTapProjectsOnATelevision() {
        // In television UI mode, tapping the row itself starts a projection, without using the
        // row's button.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        start();
        waitFor("the app's own row", () -> row("127.0.0.1") != null);
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        list.performItemClick(row("127.0.0.1"), 0, 0);
        waitFor("the projection panel", () -> main.findViewById(R.id.ll_projection).getVisibility() == View.VISIBLE);
    }
}
