/*
 * Listens for system configuration-change broadcasts and tells a listener only when the screen
 * orientation really differs from the last value seen. register builds a receiver seeded with
 * Utils.getScreenOrientation(), registers it for ACTION_CONFIGURATION_CHANGED and returns it; the
 * caller attaches a listener and later hands the same instance to unregister. Each change read
 * from the system Resources configuration replaces the stored value before the listener hears of
 * it.
 */
package com.jalvalin.anyscreen.net.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.jalvalin.anyscreen.util.Utils;

public class OrientationChangeReceiver extends BroadcastReceiver {
    /**
     * Last orientation seen; a configuration change that leaves it the same, such as a locale or
     * font change, notifies no one.
     */
    private int beginOrientation;

    public OrientationChangeReceiver(int beginOrientation) {
        this.beginOrientation = beginOrientation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            //系统配置发生变化的时候，此时手机横竖屏切换也会触发此方法
            int orientation = getSystemOrientation();
            // E.g. portrait to landscape fires once and stores landscape; a later broadcast while
            // still landscape fires nothing.
            if (beginOrientation != orientation) {
                // Stored even when no listener is set, so changes seen before one is attached are
                // not reported later.
                beginOrientation = orientation;
                if(onOrientationChangedListener != null){
                    onOrientationChangedListener.onOrientationChanged(orientation);
                }
            }
        }
    }

    /**
     * 注册广播接收器，用于监听屏幕横竖方向切换
     *
     * @param context
     */
    public static OrientationChangeReceiver register(Context context) {
        OrientationChangeReceiver mOrientationChangeReceiver = new OrientationChangeReceiver(Utils.getScreenOrientation());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registered before the caller can attach a listener, so a broadcast arriving in between
        // only updates the stored orientation.
        context.registerReceiver(mOrientationChangeReceiver, filter);
        return mOrientationChangeReceiver;
    }

    /**
     * 注销广播
     *
     * @param context
     * @param mOrientationChangeReceiver
     */
    public static void unregister(Context context, OrientationChangeReceiver mOrientationChangeReceiver) {
        // A null receiver is ignored; unregistering a receiver that is not registered makes
        // Android throw IllegalArgumentException.
        if (mOrientationChangeReceiver != null) {
            context.unregisterReceiver(mOrientationChangeReceiver);
        }
    }

    /**
     * 检测手机系统的方向
     *
     * @return
     */
    private int getSystemOrientation() {
        // Reads the system-wide configuration, so the result does not depend on the Context the
        // broadcast was delivered to.
        return Resources.getSystem().getConfiguration().orientation;
    }

    private OnOrientationChangedListener onOrientationChangedListener;

    public void setOnOrientationChangedListener(OnOrientationChangedListener onOrientationChangedListener) {
        this.onOrientationChangedListener = onOrientationChangedListener;
    }

    public interface OnOrientationChangedListener{
         void onOrientationChanged(int orientation);
    }
}
