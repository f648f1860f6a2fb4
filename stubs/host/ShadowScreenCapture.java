package host;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a granted screen capture, which Robolectric lacks: each virtual display feeds its
 * surface a frame of the size asked for, several times a second, until the display is released or
 * the surface goes. Under Robolectric what is drawn comes out blank.
 */
@Implements(MediaProjection.class)
public class ShadowScreenCapture {
    static final long FRAME_INTERVAL_MS = 200;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            final Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        // The callback and handler are dropped here, unlike Android, which passes both on to the
        // display.
        final VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags);
        new Thread("virtual-display-" + name) {
            @Override
            public void run() {
                while (display.getDisplay().isValid() && surface.isValid()) {
                    try {
                        Canvas canvas = surface.lockCanvas(null);
                        surface.unlockCanvasAndPost(canvas);
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }.start();
        return display;
    }
}
