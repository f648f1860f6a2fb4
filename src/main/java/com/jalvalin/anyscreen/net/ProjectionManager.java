/*
 * Gets and keeps screen-capture permission (a MediaProjection) on behalf of one Activity.
 * requestProjection reuses an existing projection, rebuilds one from stored consent, or starts the
 * system consent screen. The owning Activity must forward its result to onActivityResult, which
 * stores the consent and reports through the callbacks given to the last request.
 */
package com.jalvalin.anyscreen.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * 申请和管理屏幕录制(MediaProjection)权限
 */

public class ProjectionManager {
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private Activity mActivity;
    private OnRequestProjectionCallbacks callbacks;
    /**
     * mResultCode and mResultData hold the last granted consent; mResultCode is only ever set to
     * RESULT_OK (-1), so a non-zero value means consent was given.
     */
    private Intent mResultData;
    private int mResultCode;
    private int requestCode; // 请求码


    public static interface OnRequestProjectionCallbacks {
        void onSuccess(MediaProjection mediaProjection);

        void onFailure();
    }

    public ProjectionManager(Activity activity) {
        this.mActivity = activity;

        init();
    }

    /**
     * Safe to call repeatedly: it tries to fetch the system service only while none is held, and
     * any Throwable leaves it null, which makes requestProjection report onFailure.
     */
    private void init() {
        if (mMediaProjectionManager == null) {
            try {
                mMediaProjectionManager = (MediaProjectionManager) mActivity
                        .getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            } catch (Throwable t) {
                mMediaProjectionManager = null;
            }
        }


    }

    /**
     * Decision order: no manager leads to onFailure; an existing projection leads straight to
     * onSuccess; stored consent rebuilds the projection; otherwise the consent screen is launched
     * and the answer arrives later through onActivityResult.
     */
    public void requestProjection(int requestCode, OnRequestProjectionCallbacks callbacks) {
        init();

        this.requestCode = requestCode;
        this.callbacks = callbacks;

        if (mMediaProjectionManager != null) {
            if (mMediaProjection == null) {

                if (mResultCode != 0 && mResultData != null) {
                    // From the consent given earlier; when it gives no projection, onFailure below.
                    initMediaProjection();
                    if (hasPermission()) {
                        if (callbacks != null) {
                            callbacks.onSuccess(getMediaProjection());
                        }
                        return;
                    }

                } else {
                    // Returns at once; success or failure is reported later from onActivityResult
                    // or requestCaptureIntent.
                    requestCaptureIntent(requestCode);
                    return;
                }

            } else {

                if (callbacks != null) {
                    callbacks.onSuccess(getMediaProjection());
                }

                return;
            }
        }
        if (callbacks != null) {
            callbacks.onFailure();
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestCaptureIntent(int requestCode) {

        // A finishing activity cannot start the consent screen, so the request fails immediately.
        if (mActivity != null && !mActivity.isFinishing()) {
            // 创建截屏请求
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            if (captureIntent != null) {
                mActivity.startActivityForResult(captureIntent, requestCode);


                return;
            }
        }
        if (callbacks != null) {
            callbacks.onFailure();
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaProjection() {
        // 获取媒体投影(录制的权利)
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    /**
     * Results with a different request code are ignored, so the code passed to requestProjection
     * must match the one the activity forwards.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            // A cancelled consent keeps any earlier stored consent and projection, so success is
            // still reported if one exists.
            if (resultCode == Activity.RESULT_OK) {
                mResultCode = resultCode;
                mResultData = data;

                initMediaProjection();
            }
            if (callbacks != null) {
                if (hasPermission()) {
                    callbacks.onSuccess(getMediaProjection());
                } else {
                    callbacks.onFailure();
                }
            }
        }

    }


    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public boolean hasPermission() {
        return getMediaProjection() != null;
    }

    public void setCallbacks(OnRequestProjectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
