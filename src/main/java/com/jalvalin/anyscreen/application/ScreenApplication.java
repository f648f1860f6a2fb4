/*
 * Process-wide startup and shared state: onCreate fills static fields with the debug flag (from
 * the debuggable bit), the application context, the package name and the device type. It then
 * initializes Config and sets the registration flag, and the static getters expose these values to
 * code that has no Context of its own.
 */
package com.jalvalin.anyscreen.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.jalvalin.anyscreen.Config;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.util.SystemUtils;

public class ScreenApplication extends Application {

    public static boolean mDebug;
    public static Context mContext;
    public static final Handler mHandler = new Handler();
    public static String mApplicationId;
    public static int mDeviceType;

    @Override
    public void onCreate() {
        super.onCreate();
        mDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Must be set before Config.init below, which receives it through getContext.
        mContext = getApplicationContext();
        mApplicationId = getPackageName();
        mDeviceType = DeviceUtils.getDeviceType();
        Config.init(getContext());
        SystemUtils.setRegistered(SystemUtils.isAuthorized(getContext()));
    }

    public static boolean isDebug() {
        return mDebug;
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getApplicationId() {
        return mApplicationId;
    }

    public static int getDeviceType() {
        return mDeviceType;
    }

}
