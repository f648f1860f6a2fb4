/*
 * Builds, stores and checks a per-device key, and tracks an in-memory registration flag. The key
 * is the MD5 hex digest of the device ID followed by the package name and the decimal text of
 * Integer.MAX_VALUE. isAuthorized recomputes that key and compares it with the one saved under
 * DM_KEY in the private "settings" preferences. saveKey must therefore have stored the calcKey
 * result for the same device and package. goRegister opens RegisterActivity whenever the static
 * flag is false.
 */
package com.jalvalin.anyscreen.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.jalvalin.anyscreen.activity.RegisterActivity;

import java.security.MessageDigest;

public class SystemUtils {
    private static final String DM_KEY = "device_manager_key";
    private static final String SETTINGS = "settings";
    /**
     * Lives only in memory, so it starts false again in each new process until setRegistered(true)
     * is called.
     */
    private static boolean isRegistered = false;

    public static boolean isAuthorized(Context context) {
        String key = calcKey(context, getDeviceId(context));
        return TextUtils.equalsValue(readKey(context), key);
    }

    public static String readKey(Context context) {
        String key = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            key = sp.getString(DM_KEY, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return key;
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            // Any exception here is logged, and the method still returns a usable value.
            deviceId = Settings.System.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            //当设备ID获取不到时，使用串号
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = Build.SERIAL;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The result is never null: a failed lookup with no serial becomes the empty string, which
        // calcKey can still hash.
        if (deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    public static String calcKey(Context context, String deviceId) {
        String key = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] mdByte =
                    md.digest((deviceId + context.getPackageName() + Integer.MAX_VALUE).getBytes());
            StringBuilder sb = new StringBuilder();
            String temp = "";
            for (byte b : mdByte) {
                // Masking with 0xff stops negative bytes from sign-extending; a byte of 0x0A gives
                // "a", padded below to "0a", so 16 digest bytes always give 32 hex characters.
                temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            key = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    public static void saveKey(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
            // commit() writes synchronously, so a following readKey sees the new value.
            sp.edit().putString(DM_KEY, key).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    public static void setRegistered(boolean isRegistered) {
        SystemUtils.isRegistered = isRegistered;
    }

    /**
     * 返回是否需要注册
     */
    public static boolean goRegister(Context context) {
        // True means the registration screen was just launched and the caller should stop its own
        // flow; false means already registered.
        boolean doSthWithIt = false;
        if (SystemUtils.isRegistered()) {
        } else {
            //启动注册界面
            Intent startRegInt = new Intent(context, RegisterActivity.class);
            context.startActivity(startRegInt);
            doSthWithIt = true;
        }
        return doSthWithIt;
    }
}
