/*
 * Lets the user choose the transfer mode, screen rotation and access-control mode through three
 * radio groups, each backed by a static field in Config. initView binds the widgets, and initData
 * relies on that, since it reads them: it checks the button matching the current Config value and
 * only then attaches this activity as each group's listener. onCheckedChanged writes the choice
 * back to Config and saves it. For transfer mode and rotation, it also pushes the value to the
 * running sync session when a projection device and NetworkService.screenSyncInstance both exist.
 * The screen also shows the app's version name.
 */
package com.jalvalin.anyscreen.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvalin.anyscreen.Config;
import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.device.AccessControlMode;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.net.NetworkService;
import com.jalvalin.anyscreen.net.record.TransferScreen;

public class SettingsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private TextView tv_version;
    /**
     * One group per setting; onCheckedChanged tells them apart by group id.
     */
    private RadioGroup rg_transfer_mode, rg_rotation_screen, rg_access_mode;
    private RadioButton rb_mode_auto, rb_mode_speed, rb_mode_quality;
    private RadioButton rb_rotation_0, rb_rotation_90, rb_rotation_180, rb_rotation_270;
    private RadioButton rb_access_manual, rb_access_allow, rb_access_denied;
    private Button bn_access_filter;

    @Override
    protected int bindLayout() {
        return R.layout.activity_settings;
    }

    protected void initView(View contentView) {
        rg_transfer_mode = $(R.id.rg_transfer_mode);
        rb_mode_auto = $(R.id.rb_mode_auto);
        rb_mode_speed = $(R.id.rb_mode_speed);
        rb_mode_quality = $(R.id.rb_mode_quality);
        rg_rotation_screen = $(R.id.rg_rotation_screen);
        rb_rotation_0 = $(R.id.rb_rotation_0);
        rb_rotation_90 = $(R.id.rb_rotation_90);
        rb_rotation_180 = $(R.id.rb_rotation_180);
        rb_rotation_270 = $(R.id.rb_rotation_270);
        rg_access_mode = $(R.id.rg_access_mode);
        rb_access_manual = $(R.id.rb_access_manual);
        rb_access_allow = $(R.id.rb_access_allow);
        rb_access_denied = $(R.id.rb_access_denied);
        bn_access_filter = $(R.id.bn_access_filter);

        tv_version = $(R.id.tv_version);
    }

    protected void initData(Context mContext) {
        // Any mode other than AUTO or SPEED_PRIORITY falls to the quality button, so one transfer
        // button is checked whatever the stored value.
        if (Config.transferMode == TransferScreen.Mode.AUTO) {
            rb_mode_auto.setChecked(true);
        } else if (Config.transferMode == TransferScreen.Mode.SPEED_PRIORITY) {
            rb_mode_speed.setChecked(true);
        } else {
            rb_mode_quality.setChecked(true);
        }
        // The listener is attached only after the initial check, so restoring the stored value
        // does not fire onCheckedChanged, an extra Config.save or a push to the running session.
        rg_transfer_mode.setOnCheckedChangeListener(this);

        // Only 0, 90, 180 and 270 map to a button; any other stored angle leaves the group with
        // nothing checked.
        switch (Config.rotationScreen) {
            case 0:
                rb_rotation_0.setChecked(true);
                break;
            case 90:
                rb_rotation_90.setChecked(true);
                break;
            case 180:
                rb_rotation_180.setChecked(true);
                break;
            case 270:
                rb_rotation_270.setChecked(true);
                break;
        }
        rg_rotation_screen.setOnCheckedChangeListener(this);

        // Only the three AccessControlMode codes map to a button; any other value leaves the group
        // unchecked.
        switch (Config.accessControlMode) {
            case AccessControlMode.TYPE_MANUAL:
                rb_access_manual.setChecked(true);
                break;
            case AccessControlMode.TYPE_AUTO_ALLOW:
                rb_access_allow.setChecked(true);
                break;
            case AccessControlMode.TYPE_AUTO_DENIED:
                rb_access_denied.setChecked(true);
                break;
        }
        rg_access_mode.setOnCheckedChangeListener(this);
        bn_access_filter.setOnClickListener(this);

        // Shows the label followed by the version name; if the lookup failed, the label is
        // followed by nothing.
        tv_version.setText("版本："+getVersion());
    }

    /**
     * Reads this package's versionName from PackageManager; any exception is printed and yields
     * the empty string.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    protected void viewClick(View v) {
        switch (v.getId()) {
            case R.id.bn_access_filter:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any group other than transfer mode and rotation is handled as the access-mode group,
        // which holds while only these three groups get this listener.
        if (group.getId() == R.id.rg_transfer_mode) {
            switch (checkedId) {
                case R.id.rb_mode_auto:
                    Config.transferMode = TransferScreen.Mode.AUTO;
                    break;
                case R.id.rb_mode_speed:
                    Config.transferMode = TransferScreen.Mode.SPEED_PRIORITY;
                    break;
                case R.id.rb_mode_quality:
                    Config.transferMode = TransferScreen.Mode.QUALITY_PRIORITY;
                    break;
            }
            // Saved on every change in this group, so the stored mode matches the checked button.
            Config.save();
            // The live session is updated only when both a projection device and the sync instance
            // exist; otherwise the change is only stored in Config.
            if (DeviceUtils.mProjectionDevice != null && NetworkService.screenSyncInstance != null) {
                NetworkService.screenSyncInstance.changeTransferMode(Config.transferMode);
            }
        } else if (group.getId() == R.id.rg_rotation_screen) {
            switch (checkedId) {
                case R.id.rb_rotation_0:
                    Config.rotationScreen = 0;
                    break;
                case R.id.rb_rotation_90:
                    Config.rotationScreen = 90;
                    break;
                case R.id.rb_rotation_180:
                    Config.rotationScreen = 180;
                    break;
                case R.id.rb_rotation_270:
                    Config.rotationScreen = 270;
                    break;
            }
            Config.save();
            // Same guard as for transfer mode; the value passed is the angle just stored.
            if (DeviceUtils.mProjectionDevice != null && NetworkService.screenSyncInstance != null) {
                NetworkService.screenSyncInstance.changeRotationScreen(Config.rotationScreen);
            }
        } else {
            // Access mode is only stored and saved; no running session is notified.
            switch (checkedId) {
                case R.id.rb_access_manual:
                    Config.accessControlMode = AccessControlMode.TYPE_MANUAL;
                    break;
                case R.id.rb_access_allow:
                    Config.accessControlMode = AccessControlMode.TYPE_AUTO_ALLOW;
                    break;
                case R.id.rb_access_denied:
                    Config.accessControlMode = AccessControlMode.TYPE_AUTO_DENIED;
                    break;
            }
            Config.save();
        }
    }

}
