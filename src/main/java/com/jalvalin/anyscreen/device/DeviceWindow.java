/*
 * Shows a DeviceScreen's layout as a floating overlay window. The user can drag it, tap to cycle
 * its size, or long-press to hand the screen to ReceiveActivity. init fits the overlay within half
 * the screen and either offsets it by a quarter of the screen or, when an earlier position is
 * given, keeps the same image point under the given screen point. It becomes the screen's
 * disconnect callback, so a lost device releases the screen, removes the overlay and drops the
 * screen and its port from DeviceUtils; every position change goes through mParams and update().
 */
package com.jalvalin.anyscreen.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalvalin.anyscreen.activity.ReceiveActivity;
import com.jalvalin.anyscreen.application.Dbg;
import com.jalvalin.anyscreen.net.NetworkService;
import com.jalvalin.anyscreen.util.Constants;
import com.jalvalin.anyscreen.util.Utils;

/**
 * 设备窗口类
 * 用于生成镜像悬浮窗口
 */
public class DeviceWindow implements View.OnClickListener, DeviceScreen.OnDeviceStateCallback {

    private static final int MIN_DISTANCE = 10;
    /**
     * Application context set in init and used for the WindowManager and the switch Intent;
     * context is the one passed in.
     */
    private Context mContext;
    private Context context;
    private DeviceScreen mDeviceScreen;
    private WindowManager mWindowManager;
    /**悬浮框布局参数*/
    private WindowManager.LayoutParams mParams;
    /**悬浮框内容，即镜像Layout*/
    private ViewGroup contentView;
    /**图片显示尺寸*/
    private Point imageSize;
    /**图片显示位置屏幕坐标*/
    private Point screenPos;
    /**图片显示位置相对比例*/
    private PointF movePos;
    /**按下时悬浮窗的x坐标,用于悬浮窗移动*/
    private int paramX;
    /**
     * Window origin saved at touch down; onScroll adds the finger's raw movement to it.
     */
    private int paramY;
    /**x起点,用于悬浮窗移动*/
    private int downX;
    private int downY;
    /**
     * Raw screen coordinates of the touch down, the base for drag offsets.
     */
    private int downRawX;
    private int downRawY;
    /**
     * Offset of the anchor point inside the window, from movePos times the fitted size.
     */
    private int wndX;
    private int wndY;
    /**
     * Size step for changeWindowSize: 0 is half the screen, 1 the full screen minus the status
     * bar, 2 a quarter; it starts at 0, so the first tap goes to full size.
     */
    private int mWindowSize;
    /**是否全屏显示*/
    private boolean isFullScreen;
    /**
     * Makes switchToMainUI hand the screen over only once.
     */
    private boolean isSwitched;

    public DeviceWindow(Context ctx, DeviceScreen deviceScreen,
                        Point imageSize, PointF movePos, Point screenPos) {
        this.context = ctx;
        this.mDeviceScreen = deviceScreen;
        this.imageSize = imageSize;
        this.movePos = movePos;
        this.screenPos = screenPos;
        init();
    }

    /**
     * movePos and screenPos stay null here, so init takes the branch that offsets the window by a
     * quarter of the screen.
     */
    public DeviceWindow(Context ctx, DeviceScreen deviceScreen, Point imageSize) {
        this.context = ctx;
        this.mDeviceScreen = deviceScreen;
        this.imageSize = imageSize;
        init();
    }

    private void init() {
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        contentView = mDeviceScreen.getScreenLayout();
        //配置盒子
        mParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions
            // use TYPE_SYSTEM_ALERT.
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        mParams.format = PixelFormat.RGBA_8888;
        //不获取焦点，且不拦截窗口外的触摸
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Left and top gravity makes x and y the window's top-left offset in screen pixels.
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        if (movePos != null && screenPos != null) {
            //窗口模式进来
            Point windowSize = Utils.getScreenSize();
            //窗口大小，将图片等比例缩放，最大不超过屏幕的一半大小
            Point imageSize = Utils.getZoomSize(this.imageSize.x, this.imageSize.y, windowSize.x / 2, windowSize.y / 2);

            mParams.width = imageSize.x;
            mParams.height = imageSize.y;
            //移动位置需要考虑上次窗口位置
            wndX = (int) (imageSize.x * movePos.x);
            wndY = (int) (imageSize.y * movePos.y);
            mParams.x = this.screenPos.x - wndX;
            mParams.y = this.screenPos.y - wndY;
        } else {
            //非窗口模式进来
            Point windowSize = Utils.getScreenSize();
            Point imageSize = Utils.getZoomSize(this.imageSize.x, this.imageSize.y, windowSize.x / 2, windowSize.y / 2);

            mParams.width = imageSize.x;
            mParams.height = imageSize.y;
            // A quarter offset centres a window of exactly half the screen; a narrower or shorter
            // fit sits off centre. Example: a 1080x1920 screen gives 270,480.
            mParams.x = windowSize.x / 4;
            mParams.y = windowSize.y / 4;
        }
        // From here on, this window replaces any earlier disconnect callback of the screen.
        contentView.setOnTouchListener(new DeviceScreenListener());
        mDeviceScreen.setCallback(this);
        mDeviceScreen.setWindowMode(true);
    }

    /**
     * 显示内容窗口
     */
    public void show() {
        //悬浮窗模式
        try {
            if (mWindowManager != null) {
                //显示镜像窗口
                mWindowManager.addView(contentView, mParams);
                mDeviceScreen.refresh();
            }
        } catch (Exception e) {
            Dbg.error("SystemDlg", e);
        }

    }

    /**
     * 关闭内容窗口
     */
    public void cancel() {
        try {
            // Any exception from the WindowManager is only logged, so calling this when the view
            // is not attached has no further effect.
            if (mWindowManager != null) {
                mWindowManager.removeView(contentView);
            }
        } catch (Exception e) {
            Dbg.error("SystemDlg", e);
        }
    }

    /**
     * 更新内容窗口
     */
    public void update() {
        try {
            if (mWindowManager != null) {
                mWindowManager.updateViewLayout(contentView, mParams);
            }
        } catch (Exception e) {
            Dbg.error("SystemDlg", e);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDisconnect(DeviceScreen screen, Device device, int port) {
        // Runs on the handler thread when sending or socket setup fails; release clears the
        // screen's callback, so further failure reports for this screen are ignored.
        screen.release();
        cancel();
        // Drops the dead screen and its port from the shared registries.
        DeviceUtils.mScreenList.remove(screen);
        DeviceUtils.mScreenPortList.remove(screen.getPort());
    }

    public void switchToMainUI() {
        if (!isSwitched) {
            isSwitched = true;
            //移除视图，防止悬浮窗仍显示在屏幕上
            removeDeviceScreen();
            //切换到主Activity
            switchToMainWindow();
        }
    }

    public void changeWindowPos(int distanceX, int distanceY) {
        // Shifts the window by the given deltas without changing its size.
        mParams.x += distanceX;
        mParams.y += distanceY;
        update();
    }

    public void changeWindowSize() {
        changeWindowSize(mParams.width / 2, mParams.height / 2);
    }

    public void changeWindowSize(int centerX, int centerY) {
        Point screenSize = Utils.getScreenSize();
        //悬浮窗大小改变
        screenSize.y -= Utils.getStatusBarHeight();//状态栏高度
        // The step cycles 0, 1, 2 and back to 0.
        mWindowSize += 1;
        if (mWindowSize == 3) {
            mWindowSize = 0;
        }
        if (mWindowSize == 0) {
            screenSize.x /= 2;
            screenSize.y /= 2;
        } else if (mWindowSize == 1) {
            //保持整屏大小
        } else if (mWindowSize == 2) {
            screenSize.x /= 4;
            screenSize.y /= 4;
        }
        // Example: on a 1080x2000 screen with an 80 px status bar, step 2 passes a bound of
        // 270x480; the result is centred on the given point by subtracting half its width and
        // height.
        Point size = Utils.getZoomSize(imageSize.x, imageSize.y, screenSize.x, screenSize.y);
        // Takes the params currently attached to the content view before editing them.
        mParams = (WindowManager.LayoutParams) contentView.getLayoutParams();
        mParams.x = centerX - size.x / 2;
        mParams.y = centerY - size.y / 2;
        mParams.width = size.x;
        mParams.height = size.y;
        update();
        // The surface has a new size, so the last frame is redrawn to fit it.
        mDeviceScreen.refresh();
    }

    /**
     * 移除视图
     */
    private void removeDeviceScreen() {
        // Detaches the callback, listeners and window link so this overlay no longer reacts to or
        // controls the screen, then removes the view from the WindowManager so the layout can be
        // added elsewhere.
        mDeviceScreen.setCallback(null);
        mDeviceScreen.getScreenLayout().setOnClickListener(null);
        mDeviceScreen.getScreenLayout().setOnTouchListener(null);
        mDeviceScreen.setWindow(null);
        cancel();
    }

    /**
     * 切换到主Activity
     */
    private void switchToMainWindow() {
        // NEW_TASK is needed because the activity starts from the NetworkService instance rather
        // than from an Activity. The screen itself passes through the static
        // ReceiveActivity.mSwitchDeviceScreen, and if no service instance exists, nothing is
        // started.
        Intent intent = new Intent(mContext, ReceiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.DEVICE, mDeviceScreen.getDevice());
        intent.putExtra(Constants.TYPE, ReceiveActivity.FLAG_SWITCH_PROJECTION);// 2代表从窗口转换过来的
        ReceiveActivity.mSwitchDeviceScreen = mDeviceScreen;
        NetworkService service = NetworkService.getInstance();
        if (service != null) {
            service.startActivity(intent);
        }
    }

    public void release() {
        // Same cleanup as onDisconnect, for callers that close the window themselves.
        mDeviceScreen.release();
        cancel();
        DeviceUtils.mScreenList.remove(mDeviceScreen);
        DeviceUtils.mScreenPortList.remove(mDeviceScreen.getPort());
    }

    private class DeviceScreenListener extends
            GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private GestureDetector mGestureDetector;
        private boolean isSwitched;

        public DeviceScreenListener() {
            mGestureDetector = new GestureDetector(this);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap cycles the size and centres the window on the tap's screen position.
            changeWindowSize((int) e.getRawX(), (int) e.getRawY());
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // onScroll works from these starting values rather than from per-event distances, so
            // rounding never builds up. Example: a down at raw 300,500 with the window at 100,200,
            // followed by a finger at 340,470, puts the window at 140,170.
            downX = (int) e.getX();
            downY = (int) e.getY();
            downRawX = (int) e.getRawX();
            downRawY = (int) e.getRawY();
            paramX = mParams.x;
            paramY = mParams.y;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //悬浮窗移动
            int moveX = (int) e2.getRawX() - downRawX;
            int moveY = (int) e2.getRawY() - downRawY;
            // 更新悬浮窗位置
            mParams.x = paramX + moveX;
            mParams.y = paramY + moveY;
            // 刷新
            update();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The outer switchToMainUI guard makes repeated long presses do nothing.
            super.onLongPress(e);
            //切换到主界面
            switchToMainUI();
        }

        /**
         * Every touch on the content goes to the GestureDetector, and its result is returned as
         * whether the event was consumed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //手势事件分发
            return mGestureDetector.onTouchEvent(event);
        }
    }

}
