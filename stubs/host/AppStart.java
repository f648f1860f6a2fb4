package host;

import android.view.View;
import android.widget.TextView;

import com.jalvalin.anyscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app in its host, Robolectric, as a user starts it on a
 * device, for start.seconds, with screenshots every few seconds and at the end; start.tap names
 * a device's address whose row button the user taps once it is listed. Only the start
 * profile runs it; the tests don't.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final long SHOT_INTERVAL_MS = 5000;

    @Test
    public void run() {
        AppHost host = new AppHost();
        host.wifi(!"off".equals(System.getProperty("start.wifi", "on")),
                System.getProperty("start.ssid", "LoopbackWifi"),
                System.getProperty("start.ip", "127.0.0.2"),
                System.getProperty("start.netmask", "255.255.255.0"));
        host.consent = !"no".equals(System.getProperty("start.consent", "yes"));
        host.overlay(!"no".equals(System.getProperty("start.overlay", "yes")));
        File shots = new File(System.getProperty("start.shots", "target/screenshots"));
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds", "60"));
        String tap = System.getProperty("start.tap", "");
        host.start();
        int shot = 0;
        long nextShot = System.currentTimeMillis() + SHOT_INTERVAL_MS;
        while (System.currentTimeMillis() < end) {
            host.run(500);
            View row = tap.isEmpty() ? null : host.row(tap);
            if (row != null) {
                AppHost.log("tap: projection button of " + ((TextView) row.findViewById(R.id.tv_ip)).getText());
                row.findViewById(R.id.bn_projection).performClick();
                tap = "";
            }
            if (System.currentTimeMillis() >= nextShot) {
                host.screenshots(shots, String.format("%03d", shot++));
                nextShot += SHOT_INTERVAL_MS;
            }
        }
        host.screenshots(shots, "end");
        host.stop();
    }
}
