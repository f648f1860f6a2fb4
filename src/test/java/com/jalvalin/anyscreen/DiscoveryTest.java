/*
 * Checks device discovery through the main activity's list. The app lists itself on loopback, and
 * a peer's UDP announcement adds a row with its model and type icon. A repeat from the same MAC at
 * another address updates that row instead of adding one. Rows vanish after unanswered probes once
 * the service is gone.
 */
package com.jalvalin.anyscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvalin.anyscreen.device.DeviceUtils;

import org.junit.Test;

public class DiscoveryTest extends AppCase {
    /**
     * Type 2 is expected to show the television icon, and the non-empty MAC lets a later
     * announcement be matched to this device.
     */
    private static final String TV = info("135790", "Big TV", 2, "aa:bb:cc:dd:ee:ff");

    private void announceUntil(String fromIp, String info, String what, java.util.function.BooleanSupplier listed) throws Exception {
        // A datagram can be missed, so the announcement is repeated up to 20 times, 300 ms apart,
        // until the row appears. waitFor then fails with a message if it never did.
        for (int i = 0; i < 20 && !listed.getAsBoolean(); i++) {
            announceFrom(fromIp, info);
            host.run(300);
        }
        waitFor(what, listed);
    }

    @Test
    public void listsItselfAndOtherDevicesAndUpdatesAKnownOne() throws Exception {
        start();
        waitFor("the app's own row", () -> row("127.0.0.1") != null);
        View self = row("127.0.0.1");
        assertEquals(Build.MODEL, ((TextView) self.findViewById(R.id.tv_model)).getText().toString());
        assertEquals("127.0.0.1/" + DeviceUtils.DEVICE_ID, ((TextView) self.findViewById(R.id.tv_ip)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_status).getVisibility());

        announceUntil("127.0.0.5", TV, "the television", () -> row("127.0.0.5") != null);
        assertEquals(2, rows());
        View tv = row("127.0.0.5");
        assertEquals("Big TV", ((TextView) tv.findViewById(R.id.tv_model)).getText().toString());
        ImageView icon = (ImageView) tv.findViewById(R.id.iv_icon);
        assertEquals(R.drawable.ic_device_television, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // the same MAC from another address is the same device
        announceUntil("127.0.0.6", TV.replace("135790", "246801"), "the moved television", () -> row("127.0.0.6") != null);
        assertEquals(2, rows());
        // The single row now carries the new address and id, so the entry was updated in place.
        assertEquals("127.0.0.6/246801", ((TextView) row("127.0.0.6").findViewById(R.id.tv_ip)).getText().toString());
    }

    @Test
    public void devicesThatStopAnsweringGoAfterFiveProbes() {
        start();
        waitFor("the app's own row", () -> row("127.0.0.1") != null);
        // nothing answers on 32711 once the service is gone
        host.service().onDestroy();
        long gone = System.currentTimeMillis();
        waitFor("the row to go", () -> rows() == 0);
        // The row only goes after several seconds without answers, not on the first missed probe.
        assertTrue("five probes a second apart", System.currentTimeMillis() - gone > 3500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_status).getVisibility());
    }
}
