/*
 * Holds the local device's identity and the shared registries of open DeviceScreen instances and
 * their ports. It converts device info to and from a string of id, model, type and MAC address
 * separated by null characters. The id is six random digits made once when the class loads; the
 * type comes from the UI mode and the screen size class.
 */
package com.jalvalin.anyscreen.device;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.application.ScreenApplication;
import com.jalvalin.anyscreen.net.NetUtils;
import com.jalvalin.anyscreen.util.TextUtils;
import com.jalvalin.anyscreen.util.Utils;

import java.util.HashSet;
import java.util.LinkedList;

public class DeviceUtils {

    public static final String DEVICE_ID;//设备id
    public static final String ROOT_DEVICE_ID = "root";
    /**当前本地投屏设备*/
    public static Device mProjectionDevice;
    /**
     * Shared registries of active screens and their ports; DeviceWindow removes entries on
     * disconnect or release.
     */
    public static final HashSet<Integer> mScreenPortList = new HashSet<>();
    public static final LinkedList<DeviceScreen> mScreenList = new LinkedList<>();
    
    static {
        // Generated once per process, so each launch gets a new id.
        DEVICE_ID = makeDeviceId();
    }

    /**
     * 生成6位数字的设备id
     */
    private static String makeDeviceId() {
        StringBuilder deviceId = new StringBuilder();
        for (int i=0;i<6;i++) {
            // Math.random is below 1, so each digit is 0 to 9.
            deviceId.append((int) (Math.random()*10));
        }
        return deviceId.toString();
    }

    public static String makeLocalDeviceInfo() {
        Device device;
        try {
            device = new Device();
            device.deviceId = DEVICE_ID;
            device.model = getDeviceName();
            device.deviceType = getDeviceType();
            device.mac = NetUtils.getMacAddr();

            // The field order must match parseDeviceInfo; any exception yields an empty string.
            return device.deviceId + "\0" + device.model + "\0" + device.deviceType + "\0" + device.mac;
        } catch (Throwable e) {
        }
        return "";
    }

    public static Device parseDeviceInfo(String info) {
        Device device;
        if (!TextUtils.has(info)) return null;
        // split drops trailing empty strings, so info ending with an empty MAC would give only
        // three parts and be rejected. The padding keeps that last field, and trim strips the
        // spaces again.
        info = " " + info + " ";
        String[] messages = info.split("\0");
        if (TextUtils.sizeof(messages) < 4) return null;
        device = new Device();
        device.deviceId = messages[0].trim();
        device.model = messages[1].trim();
        // TYPE_NORMAL is passed as the default for a type field that is not a number.
        device.deviceType = Utils.stringToInt(messages[2].trim(), DeviceType.TYPE_NORMAL);
        device.mac = messages[3].trim();

        return device;
    }
    
    public static Device getProjectionDevice() {
        return mProjectionDevice;
    }
    
    public static int getDeviceType() {
        int deviceType = DeviceType.TYPE_NORMAL;
        UiModeManager uiModeManager = (UiModeManager) ScreenApplication.getContext().
                getSystemService(Context.UI_MODE_SERVICE);
        // Television UI mode wins; otherwise a masked size class of large or above, which includes
        // xlarge, counts as a tablet.
        if(uiModeManager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION){
            deviceType = DeviceType.TYPE_TELEVISION;
        }else{
            int screenLayout = Resources.getSystem().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                deviceType = DeviceType.TYPE_TABLET;
            }
        }
        return deviceType;
    }

    public static DeviceScreen findDeviceScreenByIp(String deviceIp) {
        // Linear search that returns the first screen whose device IP matches, or null.
        for (DeviceScreen screen : mScreenList) {
            if (TextUtils.equals(screen.getDevice().ip, deviceIp)) {
                return screen;
            }
        }
        return null;
    }

    /**
     * 获取设备类型图标
     */
    public static int getIconByDeviceType(int type) {
        if (type == DeviceType.TYPE_TABLET) {
            return R.drawable.ic_device_tablet;
        } else if (type == DeviceType.TYPE_TELEVISION) {
            return R.drawable.ic_device_television;
        } else {
            return R.drawable.ic_device_normal;
        }
    }

    private static String getDeviceName() {
        String deviceName = "";
        try {
            // Avoids repeating the brand: brand abc with model abc 9 stays abc 9, while model 9
            // becomes abc 9. The check is case-sensitive.
            if (Build.MODEL.startsWith(Build.BRAND)) {
                deviceName = Build.MODEL;
            } else {
                deviceName = Build.BRAND + " " + Build.MODEL;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceName;
    }
}
