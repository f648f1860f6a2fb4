/*
 * Helpers for number parsing, screen measurement and pixel conversion. The screen and density
 * values come from the application context or from Resources.getSystem(). getZoomSize fits a width
 * and height into a bounding box while keeping the aspect ratio.
 */
package com.jalvalin.anyscreen.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalvalin.anyscreen.application.ScreenApplication;

import java.lang.reflect.Method;

public class Utils {
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    public static int stringToInt(String strInt, int defaultValue) {
        int value;
        try {
            // Null, non-numeric text and values outside the int range all throw here and yield
            // defaultValue; for example "3000000000" returns the default.
            value = Integer.parseInt(strInt);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public static int stringToInt(String strInt) {
        return stringToInt(strInt, 0);
    }

    /**
     * 获取真实屏幕尺寸
     */
    public static Point getRealScreenSize() {
        WindowManager mWindowManager = (WindowManager) ScreenApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Point resultPoint = null;
        try {
            // getRealMetrics is called through reflection; if the lookup or the call fails, the
            // method returns null, so callers must check the result.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            resultPoint = new Point(dm.widthPixels, dm.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultPoint;
    }

    /**
     * 获取屏幕尺寸
     */
    public static Point getScreenSize() {
        // These metrics come from the app's resources and may differ from getRealScreenSize, which
        // reads the display's real metrics.
        DisplayMetrics dm = ScreenApplication.getContext().getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * 获取屏幕的方向
     */
    public static int getScreenOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }


    public static int dip2px(float dpValue) {
        //屏幕密度
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) ((dpValue * scale) + 0.5f);
    }

    public static float px2dip(float pxValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return pxValue / scale;
    }

    /**
     * 获取缩放尺寸
     */
    public static Point getZoomSize(int width, int height, int maxZoomWidth, int maxZoomHeight) {

        // Example: 1920x1080 into an 800x800 box gives ratio 1.78 against 1.0, so the width wins,
        // with 800 wide and (int)(800 / 1.78) = 450 high.
        float ratio = (float) width / height;
        float maxRatio = (float) maxZoomWidth / maxZoomHeight;
        int zoomWidth;
        int zoomHeight;
        // Equal ratios take the else branch, which yields the box height and, up to float
        // rounding, the box width.
        if (ratio > maxRatio) {//过宽
            //根据最大宽度，缩放高
            zoomHeight = (int) (maxZoomWidth / ratio);
            zoomWidth = maxZoomWidth;
        } else {//过高
            //根据最大高度缩放宽
            zoomHeight = maxZoomHeight;
            zoomWidth = (int) (maxZoomHeight * ratio);
        }
        return new Point(zoomWidth, zoomHeight);
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the resource does not exist, so the height then stays 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }


}
