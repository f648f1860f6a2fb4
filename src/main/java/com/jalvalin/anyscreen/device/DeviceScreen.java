/*
 * Receives a device's mirrored screen and draws it onto a SurfaceView inside a RelativeLayout,
 * which callers place in an activity or in a DeviceWindow overlay. The first time the surface is
 * created, two threads start. One sends urgent messages to the device once a second. The other
 * opens a ServerSocket on the given port, tells the device to start projecting, then reads one
 * bitmap from each accepted connection and draws it scaled to fit and centred. Failures are posted
 * to ScreenApplication.mHandler and reported through OnDeviceStateCallback.onDisconnect, and
 * release() stops both loops through isBreak and closes the listening socket.
 */
package com.jalvalin.anyscreen.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.application.Dbg;
import com.jalvalin.anyscreen.application.ScreenApplication;
import com.jalvalin.anyscreen.net.MessageController;
import com.jalvalin.anyscreen.net.MessageType;
import com.jalvalin.anyscreen.net.NetConstants;
import com.jalvalin.anyscreen.util.SystemUtils;
import com.jalvalin.anyscreen.util.ThreadUtils;
import com.jalvalin.anyscreen.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备屏幕类
 * 用于显示设备镜像
 */
public class DeviceScreen implements SurfaceHolder.Callback {

    /**设备信息*/
    private Device device;
    /**全屏显示布局*/
    private RelativeLayout mScreenLayout;
    /**屏幕投屏SurfaceView*/
    private SurfaceView mSurfaceView;
    /**
     * Taken from the SurfaceView in init and replaced by the holder passed to surfaceCreated;
     * drawBitmap and clearDraw both lock their canvas through it.
     */
    private SurfaceHolder mSurfaceHolder;
    /**记录最后一帧图片*/
    private Bitmap mBitmap;
    /**用于平滑放大图片*/
    private PaintFlagsDrawFilter mDrawFilter;
    /**定时器*/
    private Timer mTimer;
    /**
     * Each disconnect runnable reads this field only when it runs, so once release has set it to
     * null, reports still queued on the handler do nothing.
     */
    private OnDeviceStateCallback callback;
    private Context context;
    /**内容窗口，浮动窗口使用*/
    private DeviceWindow window;
    /**图片显示尺寸,全屏模式*/
    private Point imageSize;
    /**图片显示位置,全屏模式*/
    private Point imagePos;
    /**
     * Listening port for frame connections; it is also sent in the start and end projection
     * messages, and DeviceWindow uses it to remove this screen from DeviceUtils.mScreenPortList.
     */
    private int port;
    private ServerSocket mScreenSocket;
    private ServerSocket mUrgentSocket;
    private int transferMode;
    /**
     * When true, drawBitmap installs mDrawFilter so scaled frames are drawn with bitmap filtering
     * and anti-aliasing.
     */
    private boolean smoothZoom = true;
    /**
     * Set on the first surfaceCreated so the network threads start only once, even if the surface
     * is destroyed and created again when the layout is detached and reattached.
     */
    private boolean isInitialized;
    /**
     * Makes the body of release run only once.
     */
    private boolean isReleased;
    /**
     * Read by isRunning in the sender and receiver threads; release sets it before closing the
     * socket.
     */
    private boolean isBreak;
    /**
     * Set by DeviceWindow when it wraps this screen; the code here only stores and returns it.
     */
    private boolean isWindowMode;


    /**
     * Builds the views at once, but no socket is opened until the surface exists; the port must be
     * free then, or onDisconnect is reported.
     */
    public DeviceScreen(Context ctx, Device device, int port) {
        imageSize = new Point();
        imagePos = new Point();
        this.context = ctx;
        this.device = device;
        this.port = port;
        init();
    }

    private void init() {
        // The filter clears no flags and adds anti-alias and bitmap filtering to every paint used
        // while it is set on a canvas.
        mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mScreenLayout = new RelativeLayout(context);
        mScreenLayout.setGravity(Gravity.CENTER);
        //设置投屏使用的SurfaceView
        mSurfaceView = new SurfaceView(context);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Keeps the display awake while this surface is shown.
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.addCallback(this);
        mScreenLayout.addView(mSurfaceView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The timer fires once after 20 seconds. Its task runs on the Timer's own thread, so it
        // posts to ScreenApplication.mHandler to add the label from that handler's thread.
        if (!SystemUtils.isRegistered()) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ScreenApplication.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRegisterTip();
                        }
                    });
                }
            }, 20000);
        }
    }

    /**
     * Adds a centred label with the app name over the SurfaceView, on a half-transparent black
     * background; nothing here removes it.
     */
    private void showRegisterTip() {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20);
        tv.setText(R.string.app_name);
        tv.setBackgroundColor(0x80000000);
        tv.setPadding(Utils.dip2px(20), Utils.dip2px(10), Utils.dip2px(20), Utils.dip2px(10));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mScreenLayout.addView(tv, params);
    }

    public int getPort() {
        return port;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Dbg.print("surfaceCreated");
        // The holder is replaced on every creation, but the threads below start only on the first
        // one.
        mSurfaceHolder = holder;
        if (!isInitialized) {
            isInitialized = true;
            startSendUrgent();
            receiveData();
        }
    }

    /**
     * Loops until release or interruption. Each failed sendUrgent posts a separate onDisconnect,
     * so the callback can run several times unless it calls release, which clears the callback.
     */
    private void startSendUrgent() {
        new Thread() {
            @Override
            public void run() {
                while (isRunning()) {
                    //发送心跳包
                    if (!MessageController.sendUrgent(device.ip,
                            NetConstants.SCREEN_URGENT_PORT, 3, 500)) {
                        ScreenApplication.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //URGENT发送失败，设备可能已经断开
                                if (callback != null) {
                                    callback.onDisconnect(DeviceScreen.this, device, port);
                                }
                            }
                        });
                    }
                    // A true result from sleepSecond also ends the loop.
                    if (ThreadUtils.sleepSecond(1)) {
                        break;
                    }
                }
            }
        }.start();
    }

    private void startReceiveUrgent() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mUrgentSocket = new ServerSocket(port + 10);
                } catch (IOException e) {
                    e.printStackTrace();
                    ScreenApplication.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onDisconnect(DeviceScreen.this, device, port);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 接收屏幕数据
     */
    private void receiveData() {
        new Thread() {
            @SuppressWarnings("resource")
            @Override
            public void run() {
                super.run();
                // release may have come before this thread ran: then nothing is opened.
                if (!isRunning()) return;
                //启动Socket
                try {
                    // The socket is bound before the device is told to start, so the device's
                    // first connection finds a listener; a bind failure, such as a port already in
                    // use, reports onDisconnect and ends the thread.
                    mScreenSocket = new ServerSocket(port);
                    notifyStartProjection();
                } catch (Exception e) {
                    e.printStackTrace();
                    ScreenApplication.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onDisconnect(DeviceScreen.this, device, port);
                            }
                        }
                    });
                    return;
                }
                // release sets isBreak and then closes the server socket, so a blocked accept
                // throws and this test then ends the loop instead of accepting again.
                while (isRunning()) {
                    Socket socket = null;
                    try {
                        socket = mScreenSocket.accept();
                        // Connections from other addresses are skipped; finally still runs on
                        // continue, so they are closed as well.
                        if (!isFromDevice(socket)) {
                            continue;
                        }
                        InputStream is = socket.getInputStream();
                        //接收屏幕数据
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        // decodeStream returns null for data it cannot decode, and such frames are
                        // dropped.
                        if (bitmap != null) {
                            drawBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 判断连接是否来自当前投屏设备
     */
    private boolean isFromDevice(Socket socket) {
        // Resolves device.ip on every call and compares it with the peer address; a resolve
        // failure counts as a different device.
        try {
            InetAddress deviceAddress = InetAddress.getByName(device.ip);
            return deviceAddress.equals(socket.getInetAddress());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on its own thread so the receiver goes straight on to accept; the message is built from
     * MessageType.TYPE_RESPONSE_PROJECTION and this screen's port.
     */
    private void notifyStartProjection() {
        new Thread() {
            @Override
            public void run() {
                //延迟50ms后通知对方开始投屏
                ThreadUtils.sleep(50);
                MessageController.send(device.ip,
                        NetConstants.MESSAGE_PORT,
                        MessageType.TYPE_RESPONSE_PROJECTION + port);
            }
        }.start();

    }

    /**
     * 绘制图片
     */
    public synchronized void drawBitmap(Bitmap b) {
        // Synchronized because the receiver thread and refresh threads draw through the same
        // holder; a null frame, as when refresh runs before any frame has arrived, draws nothing.
        if (mSurfaceHolder == null || b == null) {
            return;
        }
        Canvas mCanvas = mSurfaceHolder.lockCanvas();
        if (mCanvas == null) {
            // The surface is gone or held for now: the frame is kept for refresh to draw.
            mBitmap = b;
            return;
        }
        // Black fills the bars left around the fitted image.
        mCanvas.drawColor(Color.BLACK);
        if (smoothZoom) mCanvas.setDrawFilter(mDrawFilter);
        int boxWidth = mCanvas.getWidth();
        int boxHeight = mCanvas.getHeight();
        int bmpWidth = b.getWidth();
        int bmpHeight = b.getHeight();
        // 以完全展示图片为目的缩小图片
        imageSize = getZoomSize(bmpWidth, bmpHeight, boxWidth, boxHeight);
        /*
         * 把得到的图片绘制到中间，以下x,y为:""居中的图片 在整个画布中""的坐标
         */
        imagePos = new Point((boxWidth - imageSize.x) / 2, (boxHeight - imageSize.y) / 2);
        /*
         * preRect为源图片的大小，sufRect为目标Rect.由于preRect的大小是没变的，
         * 所以只需要sufRect改变就好了， 这样就达到了缩放的目的；这样我就不需要用Matrix了
         */
        Rect preRect = new Rect(0, 0, bmpWidth, bmpHeight);
        // Example: a 1080x1920 frame on a 1920x1080 canvas fits as 607x1080 at (656, 0), so the
        // destination runs from 656,0 to 1263,1080, while the source stays the whole bitmap.
        RectF sufRect = new RectF(imagePos.x, imagePos.y,
                imagePos.x + imageSize.x, imagePos.y + imageSize.y);
        mCanvas.drawBitmap(b, preRect, sufRect, null);
        // mBitmap is updated only after a successful post, or above when no canvas was available.
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
        mBitmap = b;// 记录最后一帧
    }

    /**
     * 获取最适合的Image尺寸
     */
    private Point getZoomSize(int sourceWidth, int sourceHeight, int defWidth, int defHeight) {
        // Compares aspect ratios. A source wider than the box keeps the box width and derives the
        // height; otherwise it keeps the box height and derives the width, truncating fractions.
        // Example: 1920x1080 into 1000x1000 gives ratios 1.78 and 1.0, so the result is 1000x562.
        float sourceRatio = (float) sourceWidth / sourceHeight;
        float defRatio = defWidth / (float) defHeight;
        if (sourceRatio > defRatio) {
            defHeight = (int) (defWidth / sourceRatio);
        } else {
            defWidth = (int) (defHeight * sourceRatio);
        }
        return new Point(defWidth, defHeight);
    }

    private boolean isRunning() {
        // Thread.interrupted also clears the calling thread's interrupt flag, so only one check
        // sees an interrupt.
        return !Thread.interrupted() && !isBreak;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Dbg.print("surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Dbg.print("surfaceDestroyed");
    }

    public void release() {
        // Later calls do nothing.
        if (!isReleased) {
            isReleased = true;
            // Set before the socket is closed, so the receiver loop exits when accept throws.
            isBreak = true;
            //通知投屏结束
            MessageController.sendAsync(device.ip,
                    NetConstants.MESSAGE_PORT,
                    MessageType.TYPE_PROJECTION_END + port);
            try {
                if (mScreenSocket != null) {
                    mScreenSocket.close();
                    mScreenSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no callback, failure reports already posted to the handler find no listener.
            setCallback(null);
        }
    }

    public ViewGroup getScreenLayout() {
        return mScreenLayout;
    }

    public void setCallback(OnDeviceStateCallback callback) {
        this.callback = callback;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * 刷新图像
     */
    public void refresh() {
        // Clears the surface, waits 200 ms on a new thread, then redraws the last frame;
        // DeviceWindow calls this after showing or resizing the window, and drawing errors are
        // only logged.
        new Thread() {
            @Override
            public void run() {
                super.run();
                clearDraw();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    drawBitmap(mBitmap);
                } catch (Throwable e) {
                    Dbg.error("clearCanvas", e);
                }
            }
        }.start();
    }

    private void clearDraw() {
        if (mSurfaceHolder != null) {
            Canvas canvas = null;
            try {
                //锁定画图
                canvas = mSurfaceHolder.lockCanvas(null);
                if (canvas != null) {
                    //清空画布
                    canvas.drawColor(Color.BLACK);
                    // SRC mode replaces the pixels with transparent ones instead of blending, so
                    // the canvas ends fully transparent.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public Point getImageSize() {
        return imageSize;
    }

    public void setWindow(DeviceWindow window) {
        this.window = window;
    }

    public DeviceWindow getWindow() {
        return window;
    }

    public boolean isWindowMode() {
        return isWindowMode;
    }

    public void setWindowMode(boolean windowMode) {
        isWindowMode = windowMode;
    }

    /**
     * Implemented by DeviceWindow and called on the ScreenApplication.mHandler thread.
     */
    public interface OnDeviceStateCallback {
        void onDisconnect(DeviceScreen screen, Device device, int port);
    }
}
