/*
 * Connects a MediaProjection to a TransferScreen that streams captured frames to a server, and
 * rebuilds the capture whenever the device rotates. start creates the TransferScreen with the
 * global Config transfer mode and rotation and a limit of three failures, starts it, then
 * registers an OrientationChangeReceiver with this object as listener; stop unregisters the
 * receiver and stops the transfer. isBeginTransfer keeps start and stop from running twice in a
 * row, and both do nothing below KitKat. The callback has to be set before start, because start
 * hands it to TransferScreen when building it.
 */
package com.jalvalin.anyscreen.net.record;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.jalvalin.anyscreen.Config;
import com.jalvalin.anyscreen.application.Dbg;

/**
 * 同步屏幕
 */
public class ScreenSync implements OrientationChangeReceiver.OnOrientationChangedListener {
    private Context context;
    private MediaProjection mMediaProjection;
    private OrientationChangeReceiver mOrientationChangeReceiver;
    /**
     * True from a successful start until stop; isSyncing reports it.
     */
    private boolean isBeginTransfer;
    private TransferScreen mTransferScreen;
    //服务端IP
    private String serverIP;
    //端口
    private int port;
    //回调
    private OnProjectionCallback callback;

    public ScreenSync(Context context, MediaProjection mediaProjection, String serverIP, int port) {
        this.context = context;
        this.mMediaProjection = mediaProjection;
        this.serverIP = serverIP;
        this.port = port;
    }

    public void start() {
        // A second start while already syncing returns here, so only one TransferScreen and one
        // receiver exist per session.
        if (isBeginTransfer || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        isBeginTransfer = true;

        //开始录屏数据
        mTransferScreen = new TransferScreen(mMediaProjection, "screen-mirror", serverIP, port, callback)
                .setMode(Config.transferMode).setRotationScreen(Config.rotationScreen)
                .setMaxFailCount(3);
        mTransferScreen.start();

        //注册广播，用于监听屏幕旋转
        mOrientationChangeReceiver = OrientationChangeReceiver.register(context);
        // The listener is attached only after registration, so rotations are reported from this
        // point on.
        mOrientationChangeReceiver.setOnOrientationChangedListener(this);
    }

    public void stop() {
        // Uses the same SDK check as start, so stop matches only a start that actually ran.
        if (isBeginTransfer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            OrientationChangeReceiver.unregister(context, mOrientationChangeReceiver);
            isBeginTransfer = false;
            if (mTransferScreen != null) mTransferScreen.stop();
        }
    }

    public boolean isSyncing() {
        return isBeginTransfer;
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onOrientationChanged(int orientation) {
        Dbg.print("方向="+orientation);
        // resetDisplay rebuilds the virtual display at the screen size measured now, so width and
        // height follow the new orientation.
        if (mTransferScreen != null) mTransferScreen.resetDisplay();
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setCallback(OnProjectionCallback callback) {
        this.callback = callback;
    }

    public void changeTransferMode(int newMode) {
        // Does nothing before the first start, as no TransferScreen exists yet.
        if (mTransferScreen != null) mTransferScreen.changeTransferMode(newMode);
    }

    public void changeRotationScreen(int newRotation) {
        if (mTransferScreen != null) mTransferScreen.setRotationScreen(newRotation);
    }

}
