package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the surface compositor, which Robolectric lacks: a SurfaceView's surface is created
 * when the view is attached to a window and destroyed when it leaves; the holder's canvas draws
 * into a bitmap of the view's size, which the view shows when it is drawn.
 */
@Implements(SurfaceView.class)
public class ShadowComposedSurfaceView extends ShadowView {
    @RealObject
    private SurfaceView surfaceView;
    private final Holder holder = new Holder();

    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            // Only surfaceCreated is called here; Android also calls surfaceChanged at least once
            // after it, which this stub never does.
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        synchronized (holder) {
            if (holder.bitmap != null) {
                canvas.drawBitmap(holder.bitmap, 0, 0, null);
            }
        }
    }

    /** What the surface shows now, or null before anything is drawn. */
    public Bitmap getSurfaceBitmap() {
        return holder.bitmap;
    }

    private class Holder implements SurfaceHolder {
        final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        Bitmap bitmap;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            int width = Math.max(1, surfaceView.getWidth());
            int height = Math.max(1, surfaceView.getHeight());
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            surfaceView.postInvalidate();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            // Gives null in this stub, whereas Android returns the holder's Surface.
            return null;
        }
    }
}
