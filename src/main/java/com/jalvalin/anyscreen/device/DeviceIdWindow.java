/*
 * Shows a small overlay in the top-right corner with the given ip and DeviceUtils.DEVICE_ID. The
 * constructor inflates the view and builds the layout params; show adds the view to the
 * WindowManager, and cancel removes it. Both texts are set once at construction, so later changes
 * to DEVICE_ID are not shown. Errors from adding or removing, such as calling show twice or cancel
 * before show, are caught and logged through Dbg.
 */
package com.jalvalin.anyscreen.device;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.application.Dbg;

/**
 * 悬浮窗，显示DeviceId
 */
public class DeviceIdWindow {

    private Context context, mContext;
    private ViewGroup contentView;
    private String ip;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private TextView tv_ip, tv_device_id;

    public DeviceIdWindow(Context context, String ip) {
        this.context = context;
        this.ip = ip;
        init();
    }

    private void init() {
        // The WindowManager comes from the application context, while the view is inflated with
        // the caller's context.
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_window_device_id, null);
        tv_ip = contentView.findViewById(R.id.tv_ip);
        tv_device_id = contentView.findViewById(R.id.tv_device_id);
        tv_ip.setText(ip);
        tv_device_id.setText(DeviceUtils.DEVICE_ID);
        mParams = new WindowManager.LayoutParams();
        // Apps cannot use TYPE_SYSTEM_ALERT from Android 8.0 on, so TYPE_APPLICATION_OVERLAY takes
        // its place there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;//android8.0+
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;//android8.0-
        }
        mParams.format = PixelFormat.RGBA_8888;
        // The overlay takes no focus and lets touches outside its bounds reach the windows below.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mParams.gravity = Gravity.RIGHT | Gravity.TOP;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public void show() {
        try {
            if (mWindowManager != null) {
                mWindowManager.addView(contentView, mParams);
            }
        } catch (Exception e) {
            Dbg.error("SystemDlg", e);
        }
    }

    public void cancel() {
        try {
            if (mWindowManager != null) {
                mWindowManager.removeView(contentView);
            }
        } catch (Exception e) {
            Dbg.error("SystemDlg", e);
        }
    }

}
