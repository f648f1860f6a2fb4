/*
 * Captures the screen through a MediaProjection virtual display into an ImageReader and sends each
 * frame as a JPEG over its own TCP connection to ip and port. initScreen sizes the reader from the
 * screen and mode; each onImageAvailable queues the shared ReceiveImageRunnable on a single-thread
 * executor, which takes the latest image and passes it to sendScreen to copy, crop, optionally
 * rotate, compress and send. Frames are therefore handled one at a time, away from the reader's
 * handler thread. resetDisplay releases and rebuilds the display after a rotation or mode change,
 * and stop shuts the executor down and releases the display. IO failures are counted, and the
 * callback's onDisconnect is posted to the application handler when the count reaches
 * maxFailCount.
 */
package com.jalvalin.anyscreen.net.record;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.jalvalin.anyscreen.application.Dbg;
import com.jalvalin.anyscreen.application.ScreenApplication;
import com.jalvalin.anyscreen.util.ShowUtils;
import com.jalvalin.anyscreen.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录屏传输器
 */

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class TransferScreen implements ImageReader.OnImageAvailableListener {
    private MediaProjection mMediaProjection;
    private String displayName;
    private String ip;
    private int port;
    private OnProjectionCallback callback;
    /**
     * 图片读取
     */
    private ImageReader mImageReader;
    /**
     * 虚拟屏幕
     */
    private VirtualDisplay mVirtualDisplay;

    /**
     * 模式
     */
    private int mode = 0;

    /**
     * 压缩质量
     */
    private int compress = 80;

    private boolean isRecording;
    private boolean isRunning;

    /**
     * Counts IOExceptions from sendScreen over the object's lifetime; onDisconnect is posted only
     * on the failure where it equals maxFailCount, e.g. the third with the default 3, not on later
     * ones.
     */
    private int errCount;
    private long lastReadScreenTime;

    /**
     * Limits the error message to the first failed image acquisition after start.
     */
    private boolean hasError = false;
    private int maxFailCount = 3;

    //旋转角度
    private int rotationScreen;

    private ReceiveImageRunnable mReceiveImageRunnable;
    private ExecutorService mExecutorService;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, which
     * must have one; showError posts from the executor thread and the message box appears on that
     * Looper's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Exception e = (Exception) msg.obj;
            // The message box names the unsupported output format apart from any other failure.
            if (e instanceof UnsupportedOperationException) {
                ShowUtils.msgBox("设备不支持输出格式");
            } else {
                ShowUtils.msgBox("输出图像失败");
            }
        }
    };

    public TransferScreen(MediaProjection mediaProjection, String displayName, String ip, int port,
                          OnProjectionCallback callback) {
        this.mMediaProjection = mediaProjection;
        this.displayName = displayName;
        this.ip = ip;
        this.port = port;
        this.callback = callback;
    }

    public void start() {
        Dbg.print("开始录屏...");
        isRecording = true;
        hasError = false;
        mReceiveImageRunnable = new ReceiveImageRunnable();
        //线程池只保持一个线程
        mExecutorService = Executors.newSingleThreadExecutor();

        // Runs last, so the executor and runnable exist before the reader can deliver its first
        // frame.
        initScreen();
    }

    public void stop() {
        if (mExecutorService != null) {
            // shutdown lets a queued frame task finish; releaseScreen then clears mImageReader,
            // which that task checks before reading.
            mExecutorService.shutdown();
            mExecutorService = null;
        }

        releaseScreen();

        isRecording = false;
        Dbg.print("停止录屏");
    }

    /**
     * 初始化屏幕
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScreen() {
        try {
            // Also sets compress as a side effect, so the JPEG quality follows the mode.
            Point mPoint = getCaptureSize(mode);

            // maxImages is 1, so a new frame can be acquired only after the previous Image is
            // closed, which sendScreen does in its finally block.
            mImageReader = ImageReader.newInstance(mPoint.x, mPoint.y, PixelFormat.RGBA_8888, 1);
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(displayName,
                    mPoint.x, mPoint.y, getDensityDpi(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(),
                    null, null);
            // The no-argument Handler delivers availability callbacks on the Looper of the thread
            // calling initScreen.
            mImageReader.setOnImageAvailableListener(this, new Handler());//初始化完成后，读取屏幕图片
        } catch (Throwable e) {
            Dbg.error(e);
            // Nothing is captured: the projection ends, as when frames can't be sent.
            ScreenApplication.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDisconnect(ip, port);
                }
            });
        }
        Dbg.print("初始化屏幕");
    }

    private void releaseScreen() {
        try {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mImageReader != null) {
                // Removing the listener stops new frame tasks from being queued for this reader.
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader = null;
            }
        } catch (Throwable e) {
            Dbg.error("releaseScreen", e);
        }
        Dbg.print("释放屏幕");
    }

    /**
     * 获取截屏分辩率
     *
     * @param mode 截屏模式
     * @return
     */
    public Point getCaptureSize(int mode) {
        // These defaults are used only when neither screen-size query returns a size.
        int width = 1280;
        int height = 800;

        Point screenPoint = Utils.getRealScreenSize();
        if (screenPoint == null) screenPoint = Utils.getScreenSize();
        if (screenPoint != null) {
            int screenWidth = screenPoint.x;
            int screenHeight = screenPoint.y;
            switch (mode) {
                case Mode.AUTO:
                    width = screenWidth;
                    height = screenHeight;
                    compress = 80;
                    break;
                case Mode.SPEED_PRIORITY:
                    width = screenWidth;
                    height = screenHeight;
                    compress = 30;
                    break;
                case Mode.QUALITY_PRIORITY:
                    width = screenWidth;
                    height = screenHeight;
                    compress = 100;
                    break;
                default:
                    // Any other mode halves each side and keeps the previous compress value, e.g.
                    // 1080x2340 becomes 540x1170.
                    width = screenWidth / 2;
                    height = screenHeight / 2;
                    break;
            }
        }
        return new Point(width, height);
    }

    public TransferScreen setMode(int mode) {
        // Takes effect at the next initScreen, through start or resetDisplay.
        this.mode = mode;
        return this;
    }

    public void resetDisplay() {
        Dbg.print("即将重置屏幕...");
        releaseScreen();
        initScreen();
        Dbg.print("完成重置屏幕...");
    }

    private int getDensityDpi() {
        // The system density is passed to the virtual display so content lays out as on the real
        // screen.
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    public static final class Mode {
        /**
         * 自动
         */
        public static final int AUTO = 0;

        /**
         * 速度优先
         */
        public static final int SPEED_PRIORITY = 1;

        /**
         * 质量优先
         */
        public static final int QUALITY_PRIORITY = 2;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // The same runnable is queued each time; with one worker thread the runs are serialized,
        // and each takes only the newest image, so a burst of frames can collapse into one send.
        if (mExecutorService != null) mExecutorService.execute(mReceiveImageRunnable);
    }

    private class ReceiveImageRunnable implements Runnable {
        @Override
        public void run() {
            // The field is read once, because releaseScreen may set it to null or to a new reader
            // at any time; a reader released meanwhile is skipped.
            ImageReader imageReader = mImageReader;
            if (imageReader != null) {
                // Locking the reader itself keeps two runs from acquiring from the same reader at
                // once.
                synchronized (imageReader) {
                    if (imageReader == mImageReader) {
                        Image image = null;
                        try {
                            image = imageReader.acquireLatestImage();
                        } catch (Exception e) {
                            // Only the first failure since start shows a message; later ones are
                            // dropped silently.
                            if (!hasError) showError(e);
                        }
                        if (image != null) sendScreen(image);
                    }
                }
            }
        }
    }

    private void showError(Exception e) {
        hasError = true;
        mHandler.sendMessage(mHandler.obtainMessage(0, e));
    }

    /**
     * 发送屏幕图片
     *
     * @param image
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void sendScreen(Image image) {
        Socket mSocket = null;
        OutputStream out = null;
        Bitmap bitmap = null;
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may be padded: with width 1080, pixelStride 4 and rowStride 4352, padding is 32
            // bytes, so the bitmap is 1088 pixels wide to match the buffer.
            int rowPadding = rowStride - pixelStride * width;
            bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null) return;
            // Filling the padded bitmap copies the buffer row for row; the crop below then drops
            // the extra columns.
            bitmap.copyPixelsFromBuffer(buffer);

            //裁剪bitmap
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            if (bmp == null) return;
            // A non-zero rotationScreen is read on each frame, so changing it needs no display
            // reset.
            if (rotationScreen != 0) {
                Bitmap rotateBmp = rotateBitmap(bmp, rotationScreen);
                bmp.recycle();
                bmp = rotateBmp;
            }
            if (bmp == null) return;

            // One connection per frame; closing it in finally ends that frame's stream.
            mSocket = new Socket(ip, port);
            // The 50 ms timeout applies to reads on this socket, not to connecting or writing.
            mSocket.setSoTimeout(50);
            out = mSocket.getOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, compress, out);
            bmp.recycle();
        } catch (IOException e) {
            errCount++;
            // Checked with equality, so the disconnect callback is posted once, not on every later
            // failure.
            if (errCount == maxFailCount) {
                ScreenApplication.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onDisconnect(ip, port);
                    }
                });
            }
        } catch (Throwable e) {
            Dbg.error("sendScreen", e);
        } finally {
            // The Image is closed whatever happened, which frees the reader's single slot for the
            // next frame.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (mSocket != null) mSocket.close();
                if (bitmap != null) bitmap.recycle();
                if (image != null) image.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap rotateBitmap(Bitmap origin, float degrees) {
        if (origin == null) return null;
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap may return the same instance when the matrix changes nothing, and then the
        // original must not be recycled.
        if (newBM.equals(origin)) return newBM;
        origin.recycle();
        return newBM;
    }

    public void changeTransferMode(int newMode) {
        // The new mode takes effect at once, since the display and reader are rebuilt with the new
        // size and quality.
        setMode(newMode);
        resetDisplay();
    }

    public TransferScreen setMaxFailCount(int maxFailCount) {
        // Returns this so it can be chained with the other setters after construction.
        this.maxFailCount = maxFailCount;
        return this;
    }

    public TransferScreen setRotationScreen(int rotationScreen) {
        this.rotationScreen = rotationScreen;
        return this;
    }
}
