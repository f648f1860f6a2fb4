package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.activity.MainActivity;
import com.jalvalin.anyscreen.activity.ReceiveActivity;
import com.jalvalin.anyscreen.net.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android that Robolectric leaves to its caller, shared by the start command
 * (AppStart) and the tests. It gives the Wi-Fi stand-in its state (by default 127.0.0.2/24, so
 * that no datagram or connection leaves this machine), binds NetworkService as Android would,
 * runs each activity that the app starts, hands a new intent to a running ReceiveActivity, ends
 * activities that finish, answers the screen-capture consent, and keeps the main looper running
 * on real time.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The user's answer to the screen-capture consent. */
    public boolean consent = true;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private ServiceController<NetworkService> service;
    private ActivityController<MainActivity> main;
    private int toastsShown;
    private long lastPump = System.currentTimeMillis();

    public AppHost() {
        wifi(true, "LoopbackWifi", "127.0.0.2", "255.255.255.0");
        overlay(true);
    }

    public AppHost wifi(boolean enabled, String ssid, String ip, String netmask) {
        WifiManager manager = app.getSystemService(WifiManager.class);
        manager.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        DhcpInfo dhcp = new DhcpInfo();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            dhcp.ipAddress = toInt(ip);
            dhcp.netmask = toInt(netmask);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(manager).setConnectionInfo(info);
        shadowOf(manager).setDhcpInfo(dhcp);
        return this;
    }

    /** Android keeps IPv4 addresses as little-endian ints. */
    private static int toInt(String address) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The user's answer to the overlay permission. */
    public AppHost overlay(boolean allowed) {
        ShadowSettings.setCanDrawOverlays(allowed);
        return this;
    }

    /** Starts the app as its launcher would: MainActivity, with NetworkService bound. */
    public MainActivity start() {
        service = Robolectric.buildService(NetworkService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetworkService.class), service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class);
        running.add(main.setup());
        log("activity started: MainActivity");
        pump();
        return main.get();
    }

    public NetworkService service() {
        return service.get();
    }

    /** The main screen's device-list row that shows this address, or null. */
    public View row(String ip) {
        ListView list = (ListView) main.get().findViewById(R.id.lv_devices);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_ip)).getText().toString().startsWith(ip + "/")) {
                return row;
            }
        }
        return null;
    }

    /** The running activity of that class, or null. */
    public <T extends Activity> T activity(Class<T> cls) {
        ActivityController<? extends Activity> controller = controller(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    private ActivityController<? extends Activity> controller(Class<? extends Activity> cls) {
        for (ActivityController<? extends Activity> controller : running) {
            if (cls.isInstance(controller.get())) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Keeps the app running for that long on real time: the main looper runs what is due, up to a
     * pump that starts at the end, even when one pump stalls past it.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            pump();
        } while (lastPump < end);
    }

    /** Runs until the condition holds, for at most that long; returns whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(10);
        }
        return true;
    }

    /** One turn of the host: the looper catches up with real time, then activities start and end. */
    public void pump() {
        long now = System.currentTimeMillis();
        // Posted work runs only inside pump and run, not continuously as on Android's main thread.
        ShadowLooper.idleMainLooper(Math.max(0, now - lastPump), TimeUnit.MILLISECONDS);
        lastPump = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            launch(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
                log("activity finished: " + controller.get().getClass().getSimpleName());
                if (controller == main) {
                    service.unbind().destroy();
                }
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            log("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        ShadowLooper.idleMainLooper();
    }

    private void launch(Intent intent) {
        if (intent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) {
            log("screen capture consent: " + (consent ? "yes" : "no"));
            ShadowActivity requester = shadowOf(main.get());
            // The answer goes at once to MainActivity, whichever activity asked and with no
            // dialog. Android shows a consent dialog and returns the result to the activity that
            // requested it.
            requester.receiveResult(intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, consent ? new Intent() : null);
            return;
        }
        if (intent.getComponent() == null) {
            log("no activity for " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            log("no activity for " + intent);
            return;
        }
        ActivityController<? extends Activity> receiver = controller(ReceiveActivity.class);
        // Only ReceiveActivity is reused. Any other class gets a new instance whatever its launch
        // mode or intent flags, unlike Android, which honours them.
        if (cls == ReceiveActivity.class && receiver != null) {
            receiver.newIntent(intent);
            return;
        }
        running.add(Robolectric.buildActivity(cls, intent).setup());
        log("activity started: " + cls.getSimpleName());
    }

    /** Ends the app: each activity finishes and the service goes. */
    public void stop() {
        for (ActivityController<? extends Activity> controller : running) {
            controller.get().finish();
        }
        pump();
    }

    /** Writes a PNG of each shown activity and overlay window into that folder. */
    public void screenshots(File dir, String prefix) {
        dir.mkdirs();
        int index = 0;
        List<View> decorViews = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : running) {
            decorViews.add(controller.get().getWindow().getDecorView());
            shot(decorViews.get(decorViews.size() - 1),
                    new File(dir, prefix + "-" + controller.get().getClass().getSimpleName() + ".png"));
        }
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (!decorViews.contains(view)) {
                shot(view, new File(dir, prefix + "-window" + (index++) + ".png"));
            }
        }
    }

    private void shot(View root, File file) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            log("screenshot: " + file);
        } catch (Exception e) {
            log("screenshot failed: " + e);
        }
    }

    static void log(String line) {
        System.out.println("[app] " + line);
    }
}
