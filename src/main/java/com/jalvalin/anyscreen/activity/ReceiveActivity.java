/*
 * Shows incoming screen projections from other devices, tiling every DeviceScreen that is not in
 * window mode inside mScreenView. Intents carrying a TYPE extra drive it: receiveDevice adds a new
 * screen on its own data port, re-adds a screen handed over through the static
 * mSwitchDeviceScreen, closes a screen by ip, or moves one into a floating DeviceWindow.
 * DeviceUtils.mScreenList and mScreenPortList are shared static state that this activity adds to
 * and removes from, and the tiled set is always filtered out of mScreenList by getMainScreenList.
 * After each change updateScreenLayout re-tiles 200 ms later, and the activity finishes once the
 * last tiled screen is closed or moved out.
 */
package com.jalvalin.anyscreen.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.application.Dbg;
import com.jalvalin.anyscreen.application.ScreenApplication;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.device.DeviceWindow;
import com.jalvalin.anyscreen.net.NetConstants;
import com.jalvalin.anyscreen.util.Constants;
import com.jalvalin.anyscreen.util.PermissionUtils;
import com.jalvalin.anyscreen.util.TextUtils;

import java.util.LinkedList;

public class ReceiveActivity extends BaseActivity{
    public static final int REQUEST_CODE_DRAW_OVERLAYS = 1;
    /**
     * Values of the Constants.TYPE intent extra that receiveDevice dispatches on; 0, the default
     * when the extra is missing, is ignored there.
     */
    public static final int FLAG_NEW_PROJECTION = 1;
    public static final int FLAG_SWITCH_PROJECTION = FLAG_NEW_PROJECTION+1;
    public static final int FLAG_STOP_PROJECTION = FLAG_SWITCH_PROJECTION+1;
    public static final int FLAG_SWITCH_TO_WINDOW = FLAG_STOP_PROJECTION+1;
    /**
     * Public static hand-off slot that newSwitch reads for FLAG_SWITCH_PROJECTION and clears once
     * the screen has been added.
     */
    public static DeviceScreen mSwitchDeviceScreen;
    /**
     * Guards release so the tiled screens are released at most once.
     */
    private boolean isReleased;
    /**
     * Set in bindLayout and cleared in onDestroy, so getInstance returns null before layout
     * binding and after destruction.
     */
    private static ReceiveActivity instance;
    private ViewGroup mScreenView;
    /**
     * Null means the normal tiled layout; when non-null, updateScreenLayout sizes only this
     * screen, to fill mScreenView.
     */
    private DeviceScreen mFullDeviceScreen;     //当前选中全屏的画面
    /**
     * onWindowFocusChanged re-hides the bar on regaining focus only while this is true.
     */
    private boolean isNavigationHidden;         //是否隐藏导航栏
    /**
     * Only matters when 4 to 6 screens are tiled; with it off those counts use the 3×3 sizing of
     * the 9-screen case.
     */
    private boolean isGridlinesMode=true;      //画面排版模式
    private ImageView iv_hide_navigation,iv_view_mode;


    @Override
    protected int bindLayout() {
        // initParams is called from here, and its window feature request only takes effect if it
        // happens before the content view is set.
        instance=this;
        initParams();
        return R.layout.activity_receive;
    }

    @Override
    protected void initView(View view) {
        mScreenView= $(R.id.mScreenView);

        iv_hide_navigation= $(R.id.iv_hide_navigation);
        iv_view_mode= $(R.id.iv_view_mode);

        iv_hide_navigation.setOnClickListener(this);
        iv_view_mode.setOnClickListener(this);
    }

    @Override
    protected void initData(Context mContext) {
        hideNavigationBar();
        // The launching intent is handled 200 ms later on mHandler; intents delivered afterwards
        // arrive through onNewIntent and are handled at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                receiveDevice(getIntent());
            }
        },200);
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()){
            case R.id.iv_hide_navigation:
                isNavigationHidden=!isNavigationHidden;
                if(isNavigationHidden){
                    iv_hide_navigation.setImageResource(R.drawable.arrow_up);
                    hideNavigationBar();
                }else{
                    iv_hide_navigation.setImageResource(R.drawable.arrow_down);
                    showNavigationBar();
                }
                // Re-tiles using mScreenView's size as read 200 ms later, after the bar change has
                // been applied.
                updateScreenLayout();
                break;

            case R.id.iv_view_mode:
                // Switching modes changes the sizing only when 4 to 6 screens are tiled.
                isGridlinesMode=!isGridlinesMode;
                if(isGridlinesMode){
                    iv_view_mode.setImageResource(R.drawable.view_list);
                }else{
                    iv_view_mode.setImageResource(R.drawable.view_grid);
                }
                updateScreenLayout();
                break;
        }
    }

    private void hideNavigationBar(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode keeps the bars hidden and shows them only briefly after a
            // swipe; the LAYOUT flags lay content out as if the bars were already hidden.
            int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    private void showNavigationBar(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // 0 clears every system UI flag, which brings the bars back.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    private void initParams(){
        // Removes the title and keeps the display awake while projections are shown.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Dbg.print("onNewIntent");
        // Unlike the first intent, later intents are handled with no delay.
        receiveDevice(intent);
    }

    /**
     * Null intents, a missing or 0 TYPE, and unknown types all return without any change.
     */
    public void receiveDevice(Intent intent){
        if(intent==null)
            return;
        int type=intent.getIntExtra(Constants.TYPE,0);
        if(type==0)
            return;
        if(type==FLAG_STOP_PROJECTION){
            String ip=intent.getStringExtra(Constants.IP);
            // Only tiled screens are searched and the first ip match is closed; a screen in window
            // mode or no match leaves everything as it is.
            for(DeviceScreen screen: getMainScreenList()){
                if(TextUtils.equals(screen.getDevice().ip,ip)){
                    closeDeviceScreen(screen);
                    break;
                }
            }
            return;
        }else if(type==FLAG_NEW_PROJECTION){
            Device device=(Device)intent.getSerializableExtra(Constants.DEVICE);
            // The port is put in mScreenPortList right away so the next makeReceiveDataPort call
            // skips it.
            int port = makeReceiveDataPort();
            DeviceUtils.mScreenPortList.add(port);
            DeviceScreen screen=new DeviceScreen(this,device,port);
            // Marked as tiled so that getMainScreenList counts it.
            screen.setWindowMode(false);
            // A remote disconnect closes the tile, which finishes the activity if it was the last
            // one.
            screen.setCallback(new DeviceScreen.OnDeviceStateCallback() {
                @Override
                public void onDisconnect(DeviceScreen deviceScreen, Device device, int port) {
                    closeDeviceScreen(deviceScreen);
                }
            });
            // MATCH_PARENT is only the starting size; updateScreenLayout overwrites width, height
            // and margins.
            mScreenView.addView(screen.getScreenLayout(),new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            // Appended, so a new screen takes the last slot in the tile order.
            DeviceUtils.mScreenList.addLast(screen);
            updateScreenLayout();
            initDeviceScreenListener(screen);
        }else if(type==FLAG_SWITCH_PROJECTION){
            //切换投影源，没有新增设备
            newSwitch(mSwitchDeviceScreen);
        }else if(type==FLAG_SWITCH_TO_WINDOW){
            //切换到窗口模式
            Device device=(Device)intent.getSerializableExtra(Constants.DEVICE);
            // The screen is looked up by ip among all screens in DeviceUtils; passing a null event
            // means no touch position, so the window opens at its default placement.
            DeviceScreen deviceScreen=DeviceUtils.findDeviceScreenByIp(device.ip);
            switchToWindow(deviceScreen,null);
        }
    }

    //切换而不是添加，所以这里不需要再查找屏幕是否存在
    public void newSwitch(DeviceScreen screen){
        // Re-attaches an existing screen using the same steps as FLAG_NEW_PROJECTION, but
        // allocates no port and does not touch mScreenList; a null screen does nothing.
        if(screen!=null) {
            screen.setWindowMode(false);
            screen.setCallback(new DeviceScreen.OnDeviceStateCallback() {
                @Override
                public void onDisconnect(DeviceScreen deviceScreen, Device device, int port) {
                    closeDeviceScreen(deviceScreen);
                }
            });
            mScreenView.addView(screen.getScreenLayout(),new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            updateScreenLayout();
            initDeviceScreenListener(screen);
            // Clears the hand-off slot so a later switch intent finds nothing to re-add.
            mSwitchDeviceScreen=null;
        }
    }

    private void initDeviceScreenListener(final DeviceScreen screen){
        final ViewGroup layout=screen.getScreenLayout();
        layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //全屏切换
                if(getMainScreenList().size()!=1) {
                    // A tap while any screen is full screen returns to the tiles, whichever tile
                    // was tapped; setZOrderOnTop puts the chosen SurfaceView above the other
                    // surfaces.
                    if (mFullDeviceScreen == null) {
                        mFullDeviceScreen = screen;
                        mFullDeviceScreen.getSurfaceView().setZOrderOnTop(true);
                        updateScreenLayout();
                    } else {
                        mFullDeviceScreen.getSurfaceView().setZOrderOnTop(false);
                        mFullDeviceScreen = null;
                        updateScreenLayout();
                    }
                }
            }
        });
        // onTouch passes back the detector's result, so events it does not consume still reach the
        // click listener set above.
        layout.setOnTouchListener(new DeviceScreenListener(screen));
    }

    /**
     * One per tile; isSwitched stops further long presses from opening a second window once the
     * screen is in window mode.
     */
    private class DeviceScreenListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener{
        private GestureDetector mGestureDetector;
        private DeviceScreen screen;
        private boolean isSwitched;

        public DeviceScreenListener(DeviceScreen screen){
            this.screen=screen;
            mGestureDetector = new GestureDetector(this);
        }

        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if(!isSwitched) {
               switchToWindow(screen,e);
               // Stays false when permission was missing, so a long press after granting it can
               // try again.
               isSwitched=screen.isWindowMode();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            return mGestureDetector.onTouchEvent(motionEvent);
        }
    }

    private void switchToWindow(DeviceScreen screen,MotionEvent e){
        // Without overlay permission, an intent-driven call (null event) opens the permission
        // request at once, while a long press first shows an explanatory dialog; in both cases the
        // screen stays tiled.
        if (!PermissionUtils.canDrawOverlays(ScreenApplication.getContext())) {
            if(e==null){
                PermissionUtils.requestDrawOverlaysPermission(ReceiveActivity.this, REQUEST_CODE_DRAW_OVERLAYS);
            }else{
                requestWindowPermission("切换到窗口模式需要悬浮窗权限，请先开启权限。");
            }
        }else {
            if(e!=null) {
                //按住位置在画面中的比例及在屏幕上的坐标，用于定位窗口
                int moveX = (int)e.getX();
                int moveY = (int)e.getY();
                PointF movePosRatio = new PointF();
                movePosRatio.x = (float) moveX / screen.getScreenLayout().getWidth();
                movePosRatio.y = (float) moveY / screen.getScreenLayout().getHeight();

                int rawX=(int)e.getRawX();
                int rawY=(int)e.getRawY();
                Point screenPos=new Point(rawX,rawY);
                switchScreenToWindow(screen, screen.getImageSize(), movePosRatio,screenPos);
            }else{
                switchScreenToWindow(screen, screen.getImageSize());
            }
        }
    }

    private void requestWindowPermission(String msg){
        // The dialog has only a positive button; dismissing it any other way leaves the screen
        // tiled.
        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PermissionUtils.requestDrawOverlaysPermission(ReceiveActivity.this, REQUEST_CODE_DRAW_OVERLAYS);
                    }
                })
                .create();
        mDialog.show();
    }

    private void switchScreenToWindow(DeviceScreen screen, Point imageSize, PointF movePos, Point screenPos){
        // The screen leaves the tiles before the window is built, and the window uses the
        // application context rather than this activity, which removeScreenInMainScreen may
        // finish.
        removeScreenInMainScreen(screen);
        DeviceWindow window=new DeviceWindow(ScreenApplication.getContext(),screen,imageSize,movePos,screenPos);
        screen.setWindow(window);
        window.show();
    }

    private void switchScreenToWindow(DeviceScreen screen,Point imageSize){
        removeScreenInMainScreen(screen);
        DeviceWindow window=new DeviceWindow(ScreenApplication.getContext(),screen,imageSize);
        screen.setWindow(window);
        window.show();
    }

    /**
     * Releases the screen fully, then finishes when no tiled screen is left, otherwise re-tiles.
     */
    private void closeDeviceScreen(DeviceScreen deviceScreen){
        releaseDeviceScreen(deviceScreen);
        if(getMainScreenList().isEmpty()) {
            ReceiveActivity.this.finish();
        }else {
            updateScreenLayout();
        }
    }

    /**
     * Undoes what FLAG_NEW_PROJECTION set up: the shared list entry, the screen's own resources,
     * its port entry and its view, plus the full-screen selection if it pointed here.
     */
    private void releaseDeviceScreen(DeviceScreen deviceScreen){
        DeviceUtils.mScreenList.remove(deviceScreen);
        deviceScreen.release();
        DeviceUtils.mScreenPortList.remove(deviceScreen.getPort());
        mScreenView.removeView(deviceScreen.getScreenLayout());
        if(mFullDeviceScreen==deviceScreen){
            mFullDeviceScreen=null;
        }
    }

    /**
     * Takes the screen out of the tiles without releasing it or removing it from mScreenList;
     * clearing the callback and listeners stops taps and disconnects from acting on the tiled
     * layout.
     */
    private void removeScreenInMainScreen(DeviceScreen deviceScreen){
        mScreenView.removeView(deviceScreen.getScreenLayout());
        if(mFullDeviceScreen==deviceScreen){
            mFullDeviceScreen=null;
        }
        deviceScreen.setCallback(null);
        deviceScreen.getScreenLayout().setOnClickListener(null);
        deviceScreen.getScreenLayout().setOnTouchListener(null);
        // One or fewer tiled screens counted at this point finishes the activity; otherwise the
        // rest are re-tiled.
        if(getMainScreenList().size()<=1){
            ReceiveActivity.this.finish();
        }else{
            updateScreenLayout();
        }
    }

    private void updateScreenLayout(){
        // Every call queues its own pass, and each pass reads the tile count and mScreenView's
        // size when it runs, not when it was queued.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int num = getMainScreenList().size();
                int screenWidth,screenHeight;
                int itemWidth,itemHeight;
                screenWidth=mScreenView.getWidth();
                screenHeight=mScreenView.getHeight();

                // Zero tiles leaves nothing to lay out.
                if(num<=0)
                    return;

                //全屏模式
                if(mFullDeviceScreen!=null){
                    // The full-screen tile fills mScreenView and is removed and re-added so it
                    // becomes the last child, which a FrameLayout draws above the others; the
                    // other tiles keep their old params.
                    RelativeLayout layoutView=(RelativeLayout)mFullDeviceScreen.getScreenLayout();
                    FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)layoutView.getLayoutParams();
                    params.width=screenWidth;
                    params.height=screenHeight;
                    params.leftMargin=0;
                    params.topMargin=0;
                    layoutView.setLayoutParams(params);
                    mScreenView.removeView(layoutView);
                    mScreenView.addView(layoutView);
                    mFullDeviceScreen.refresh();
                    //非全屏
                }else{
                    // Example on a 1920×1080 view: 5 tiles in grid mode get 640×540 each, 3 to a
                    // row; 5 tiles with grid mode off get the 3×3 size of 640×360; 3 tiles use the
                    // default and get 640×1080.
                    switch (num){
                        case 6:
                        case 5:
                        case 4:
                            //网格排版
                            if(isGridlinesMode){
                                if(num==4){
                                    itemWidth=screenWidth/2;
                                    itemHeight=screenHeight/2;
                                }else{
                                    //宽>=高时每行3个，否则每行2个
                                    if(screenWidth>=screenHeight){
                                        itemWidth=screenWidth/3;
                                        itemHeight=screenHeight/2;
                                    }else{
                                        itemWidth=screenWidth/2;
                                        itemHeight=screenHeight/3;
                                    }
                                }
                                break;
                            }
                            //非网格排版时按7~9个画面的尺寸计算
                        case 9:
                        case 8:
                        case 7:
                            // 7 or 8 tiles use 4×2 in landscape and 2×4 in portrait; 9 tiles, and
                            // 4 to 6 with grid mode off, use 3×3.
                            if(num==7||num==8){
                                if(screenWidth>=screenHeight){
                                    itemWidth=screenWidth/4;
                                    itemHeight=screenHeight/2;
                                }else{
                                    itemWidth=screenWidth/2;
                                    itemHeight=screenHeight/4;
                                }
                            }else{
                                itemWidth=screenWidth/3;
                                itemHeight=screenHeight/3;
                            }
                            break;
                        // Covers 1 to 3 tiles and more than 9; an unmeasured view with size 0
                        // gives tiles of size 0.
                        default:
                            //横向或纵向均分
                            if(screenWidth>=screenHeight){
                                itemWidth=screenWidth/num;
                                itemHeight=screenHeight;
                            }else{
                                itemWidth=screenWidth;
                                itemHeight=screenHeight/num;
                            }
                            break;
                    }

                    for(int i=0;i<num;i++){
                        DeviceScreen screen=getMainScreenList().get(i);
                        RelativeLayout layoutView=(RelativeLayout)screen.getScreenLayout();
                        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)layoutView.getLayoutParams();
                        params.width=itemWidth;
                        params.height=itemHeight;
                        switch (num){
                            case 4:
                                // 2×2 grid: tile i=3 lands in column 1, row 1.
                                params.leftMargin=(i%2)*itemWidth;
                                params.topMargin=(i/2)*itemHeight;
                                break;
                            default:
                                //按每行放得下的画面数排开，一行或一列时即横向或纵向排开
                                int columns=itemWidth>0?screenWidth/itemWidth:1;
                                params.leftMargin=(i%columns)*itemWidth;
                                params.topMargin=(i/columns)*itemHeight;
                                break;
                        }
                        layoutView.setLayoutParams(params);
                        // Re-applies the SurfaceView's own params inside the tile so it is laid
                        // out again at the new tile size.
                        layoutView.updateViewLayout(screen.getSurfaceView(),screen.getSurfaceView().getLayoutParams());
                    }
                    for(DeviceScreen screen:getMainScreenList()) {
                        screen.refresh();
                    }
                }
            }
        }, 200);
    }

    /**
     * Example: with FIRST+1 already taken, returns FIRST+2; FIRST itself is returned only when the
     * list is empty, and -1 when every port from FIRST+1 to 65535 is in the list.
     */
    private int makeReceiveDataPort(){
        int port;
        if(!DeviceUtils.mScreenPortList.isEmpty()){
            port=NetConstants.SCREEN_DATA_PORT_FIRST+1;
            while(port<=65535){
                if(!DeviceUtils.mScreenPortList.contains(port))
                    return port;
                port++;
            }
            return -1;
        }else{
            return NetConstants.SCREEN_DATA_PORT_FIRST;
        }
    }

    /**
     * Created when the activity is constructed, on the main thread's looper; every delayed launch
     * and layout pass runs through it.
     */
    private Handler mHandler=new Handler();
    @Override
    protected void onDestroy() {
        // Screens are released before the static instance is cleared.
        release();
        instance=null;
        super.onDestroy();
    }

    private void release(){
        if(!isReleased){
            isReleased=true;
            // Only tiled screens are released; getMainScreenList returns a fresh copy, so
            // releaseDeviceScreen can remove from mScreenList while this loop runs.
            if(!getMainScreenList().isEmpty()){
                for(DeviceScreen screen:getMainScreenList()){
                    releaseDeviceScreen(screen);
                }
            }
        }
    }

    public static ReceiveActivity getInstance(){
        return instance;
    }

    /**
     * Starts at MIN_VALUE, which matches no orientation, so the first configuration change always
     * re-tiles.
     */
    private int screenOrientation=Integer.MIN_VALUE;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dbg.print("onConfigurationChanged");
        //横屏竖屏切换
        if(newConfig.orientation!=screenOrientation){
            screenOrientation=newConfig.orientation;
            updateScreenLayout();
        }
    }

    /**
     * Builds a new list on every call holding the tiled screens in mScreenList order, so callers
     * can iterate it while the shared list changes.
     */
    private LinkedList<DeviceScreen> getMainScreenList(){
        final LinkedList<DeviceScreen> mList=new LinkedList<>();
        for(DeviceScreen deviceScreen:DeviceUtils.mScreenList){
            if(!deviceScreen.isWindowMode()){
                mList.add(deviceScreen);
            }
        }
        return mList;
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Always passes 0 and 0, so no transition for this activity is animated, whatever
        // arguments are given.
        super.overridePendingTransition(0,0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=false;
        // Back first leaves full screen and is consumed; only with no full-screen tile does it
        // reach the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK&&mFullDeviceScreen!=null){
            mFullDeviceScreen.getSurfaceView().setZOrderOnTop(false);
            mFullDeviceScreen=null;
            updateScreenLayout();
            ret=true;
        }else{
            ret=super.onKeyDown(keyCode,event);
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the hide flags each time focus returns while the user has chosen to hide the
        // bar.
        if (hasFocus&&isNavigationHidden) {
            hideNavigationBar();
        }
    }


}
