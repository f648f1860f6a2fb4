/*
 * Main screen that lists nearby devices, keeps that list current, and starts or stops casting this
 * device's screen to one of them. Discovery reports arrive through onReceiveDevice and are merged
 * into mDeviceList, with additions and refreshes applied on the UI thread via mHandler. A
 * background DeviceMonitorThread probes listed devices every second and drops a device after five
 * failed probes in a row. A projection runs in order: startProjection checks the bound
 * NetworkService and capture permission, projection opens the urgent-data listener, and
 * initRequestProjection marks the target and sends the request. Outcomes arrive through
 * onConnected and onDisconnect, and stopProjection undoes the state; mDeviceList is shared by the
 * UI thread, the monitor thread and the discovery callback, and several accesses lock on the list
 * itself.
 */
package com.jalvalin.anyscreen.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvalin.anyscreen.Config;
import com.jalvalin.anyscreen.R;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceDB;
import com.jalvalin.anyscreen.device.DeviceLvwAdapter;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceType;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.net.MessageController;
import com.jalvalin.anyscreen.net.MessageType;
import com.jalvalin.anyscreen.net.NetConstants;
import com.jalvalin.anyscreen.net.NetUtils;
import com.jalvalin.anyscreen.net.NetworkService;
import com.jalvalin.anyscreen.net.ProjectionManager;
import com.jalvalin.anyscreen.net.UDPBroadcastReceive;
import com.jalvalin.anyscreen.net.record.OnProjectionCallback;
import com.jalvalin.anyscreen.util.ShowUtils;
import com.jalvalin.anyscreen.util.TextUtils;
import com.jalvalin.anyscreen.util.ThreadUtils;
import com.jalvalin.anyscreen.util.Utils;
import com.jalvalin.anyscreen.util.callbacks.OnBroadcastListener;
import com.jalvalin.anyscreen.wifi.WifiReceiver;
import com.jalvalin.anyscreen.wifi.WifiUtils;

import java.net.ServerSocket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener for discovery, adapter projection taps, NetworkService
 * projection callbacks, clicks, row clicks and touches, so all of these events land in the methods
 * below.
 */
public class MainActivity extends AppCompatActivity implements UDPBroadcastReceive.OnReceiveDeviceListener, DeviceLvwAdapter.OnProjectionScreenListener, OnBroadcastListener,
        View.OnClickListener, OnProjectionCallback, AdapterView.OnItemClickListener, View.OnTouchListener {
    /**
     * Request code handed to ProjectionManager when asking for screen-capture permission;
     * onActivityResult passes every result on to the manager together with its request code.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 16;
    private ServiceConnection mNetworkServiceConn;
    /**
     * Backing data for the list; the adapter is built over this same instance, so any change shows
     * once refreshList runs.
     */
    private LinkedList<Device> mDeviceList = new LinkedList<>();
    private ProjectionManager mProjectionManager;
    private NetworkService mNetworkService;
    private ListView mDeviceListView;
    private TextView mStatusView;
    private TextView tv_current_device_id;
    private Button bn_stop_projection;
    private TextView tv_projection;
    private ImageView iv_menu_main;
    private ImageView iv_menu_about;
    private ImageView iv_projection;
    private ViewGroup mCurrentView;
    private ViewGroup mTouchView;
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * True from initRequestProjection until stopProjection. It blocks a second request in
     * startProjection and turns stopProjection into a no-op when nothing was started.
     */
    private boolean isBeginProjection;
    private ServerSocket mUrgentSocket;
    private DeviceLvwAdapter mDeviceLvwAdapter;
    /**
     * Current projection target, mirrored in DeviceUtils.mProjectionDevice; null when no
     * projection is set up. The monitor thread does not probe it.
     */
    private Device mProjectionDevice;
    private TextView tv_current_wifi;
    private TextView tv_current_ip;
    private Button bn_change_display_mode;
    private Button bn_change_window_size;
    private WifiManager.MulticastLock mMulticastLock;
    private WifiReceiver mWifiReceiver;
    /**
     * Milliseconds the monitor thread sleeps between probe passes.
     */
    public static final int MONITOR_INTERVAL = 1000;
    /**
     * Cached once in initData; onItemClick uses it to decide whether a row tap starts a
     * projection.
     */
    private int mDeviceType;
    /**
     * Built during activity construction on the main thread, so its messages and posts run on the
     * UI thread. what 0 carries a new device to append; what 1 carries a device already updated in
     * place and only leads to the refresh below.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Device device = (Device) msg.obj;
            switch (msg.what) {
                case 0:
                    //添加新设备
                    synchronized (mDeviceList) {
                        mDeviceList.addLast(device);
                    }
                    break;
                case 1:

                    break;
            }
            // Both cases end here, so the status view and projection state are re-checked after
            // every list change, which can stop a projection whose target is gone.
            refreshList();
            updateDeviceState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must exist before initData wires the adapter and listeners to them. The service is
        // bound last, so mNetworkService stays null until onServiceConnected, which is why the
        // projection paths check it.
        initView();
        initData();
        initNetworkService();
        initTest();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initData() {
        mDeviceType = DeviceUtils.getDeviceType();
        mProjectionManager = new ProjectionManager(this);
        // The multicast lock taken here is released in onDestroy.
        mMulticastLock = NetUtils.allowMulticast(this);
        mDeviceLvwAdapter = new DeviceLvwAdapter(this, mDeviceList);
        mDeviceLvwAdapter.setOnProjectionScreenListener(this);
        mDeviceListView.setAdapter(mDeviceLvwAdapter);
        mDeviceListView.setOnItemClickListener(this);
        tv_current_device_id.setText(DeviceUtils.DEVICE_ID);
        updateCurrentDevice();
        updateDeviceState();
        // The monitor thread starts at once and loops until isDestroyed returns true.
        new DeviceMonitorThread().start();
        initEvent();
        // The help dialog appears only while Config.installed is false, posted 500 ms later
        // through mHandler so it runs on the UI thread after the layout is up.
        if (!Config.installed) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelpTip();
                }
            }, 500);
        }
    }

    /**
     * Plain dialog with a title and two usage tips about tapping and long-pressing the target
     * screen; it has no buttons.
     */
    private void showHelpTip() {
        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("\n1.多屏状态下，点击目标设备屏幕可切换全屏/还原状态\n\n2.任意状态下，长按目标设备屏幕可切换窗口模式/普通模式\n")
                .create();
        mDialog.show();
    }

    private void initEvent() {
        bn_stop_projection.setOnClickListener(this);
        iv_menu_main.setOnClickListener(this);
        iv_menu_about.setOnClickListener(this);
        bn_change_display_mode.setOnClickListener(this);
        bn_change_window_size.setOnClickListener(this);
        mTouchView.setOnTouchListener(this);
    }

    /**
     * Reads the Wi-Fi name and local IP on the calling thread, which may be the monitor thread,
     * and posts only the label updates to the UI thread. Wi-Fi off or an empty IP each show a
     * fixed fallback text.
     */
    private void updateCurrentDevice() {
        final String wifiName= WifiUtils.isWifiEnabled() ? WifiUtils.getCurrentWifiSSID() : "Wifi没有开启";
        final String finalIp = NetUtils.getLocalIp();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tv_current_wifi.setText(wifiName);
                tv_current_ip.setText(TextUtils.isEmpty(finalIp)?"无法获取IP地址":finalIp);
            }
        });
    }

    /**
     * $ casts to the field's declared type, so an id bound to a different widget type fails here
     * with ClassCastException.
     */
    private void initView() {
        mDeviceListView = $(R.id.lv_devices);
        mStatusView = $(R.id.tv_status);
        tv_current_device_id = $(R.id.tv_current_device_id);
        tv_current_wifi = $(R.id.tv_current_wifi);
        tv_current_ip = $(R.id.tv_current_ip);
        bn_stop_projection = $(R.id.bn_stop_projection);
        bn_change_display_mode = $(R.id.bn_change_display_mode);
        bn_change_window_size = $(R.id.bn_change_window_size);
        iv_menu_main = $(R.id.iv_menu_main);
        iv_menu_about = $(R.id.iv_menu_about);
        mCurrentView = $(R.id.ll_projection);
        tv_projection = $(R.id.tv_projection);
        iv_projection = $(R.id.iv_projection);
        mTouchView = $(R.id.mTouchView);
    }

    /**
     * Shows the empty-list status when nothing is listed, then stops the projection when no listed
     * device is the current target or is mirrored here. Example: target B is removed after five
     * failed probes and no other device mirrors here, so isStop stays true and stopProjection
     * runs; with no projection begun that call returns at once.
     */
    private void updateDeviceState() {
        if (mDeviceList.size() == 0) {
            mStatusView.setVisibility(View.VISIBLE);
        } else {
            mStatusView.setVisibility(View.INVISIBLE);
        }
        boolean isStop = true;
        for (Device device : mDeviceList) {
            // && binds tighter than ||, so this reads as (a target is set and matches) or (the
            // device is projecting here).
            if (mProjectionDevice != null && isSameDevice(device, mProjectionDevice) || isProjecting(device))
                isStop = false;
        }
        if (isStop) {
            stopProjection();
        }
    }

    private void startProjection(final Device device) {
        // checkServiceNotInited returns true when the service is not yet bound. The
        // isBeginProjection check makes repeated taps during a pending request do nothing.
        if (checkServiceNotInited() || isBeginProjection)
            return;

        // A device without a known IP cannot be sent the request.
        if (device.ip == null) {
            ShowUtils.msgBox("目标设备不在线！");
            return;
        }

        // Refuses a device that is currently projecting onto this one, so two devices cannot
        // mirror each other in a loop.
        if (isProjecting(device)) {
            ShowUtils.msgBox("该设备已经投射在当前设备，不能循环投射！");
            return;
        }

        // With permission already granted this goes straight to projection; otherwise projection
        // runs from onSuccess after the user grants capture, and the returned MediaProjection is
        // not used here.
        if(mProjectionManager.hasPermission())
            projection(device);
        else{
            mProjectionManager.requestProjection(REQUEST_MEDIA_PROJECTION, new ProjectionManager.OnRequestProjectionCallbacks() {

                @Override
                public void onSuccess(MediaProjection mediaProjection) {
                    projection(device);
                }

                @Override
                public void onFailure() {
                    ShowUtils.msgBox("获取投射权限失败");
                }
            });
        }
    }

    /**
     * 该设备是否被正在投射在本机
     */
    private boolean isProjecting(Device device) {
        // Compares by MAC or IP through isSameDevice against each screen in
        // DeviceUtils.mScreenList.
        for (DeviceScreen deviceScreen : DeviceUtils.mScreenList) {
            if (isSameDevice(deviceScreen.getDevice(), device))
                return true;
        }
        return false;
    }

    /**
     * Stops any listener left from an earlier attempt before starting a new one. The request goes
     * out only when the new listener reports success; on failure the user sees a network error and
     * no projection state changes.
     */
    private void projection(final Device device) {
        mNetworkService.stopReceiveUrgent();
        mNetworkService.startReceiveUrgent(new NetworkService.OnServerSocketCallback() {
            @Override
            public void onCompleted(boolean isSuccess, ServerSocket serverSocket, int port) {
                if (isSuccess) {
                    //监听成功
                    initRequestProjection(device);
                } else {
                    //监听失败，弹出请求失败
                    showRequestFailureMessage();
                }
            }
        });
    }

    /**
     * State is set before sending so stopProjection can undo it even if no answer comes. The
     * device list is hidden and the waiting panel shows the target's icon. The send callback is
     * empty; the outcome is handled in onConnected and onDisconnect, not here.
     */
    private void initRequestProjection(final Device device) {
        isBeginProjection = true;
        mProjectionDevice = device;
        DeviceUtils.mProjectionDevice = device;
        mDeviceListView.setVisibility(View.INVISIBLE);
        mCurrentView.setVisibility(View.VISIBLE);
        tv_projection.setText("等待目标设备就绪...");
        iv_projection.setImageResource(DeviceUtils.getIconByDeviceType(device.deviceType));
        //向目标设备发送投屏请求及本机设备信息
        sendMsgAsync(device.ip, MessageType.TYPE_REQUEST_PROJECTION + DeviceUtils.makeLocalDeviceInfo(), new MessageController.OnCallback() {
            @Override
            public void onCompleted(boolean isSuccess, String ip, int port, String data) {
            }
        });
    }

    private void showRequestFailureMessage() {
        ShowUtils.msgBox("请求投屏失败，请检查网络");
    }

    /**
     * Returns true, after telling the user, while the service is not yet bound.
     */
    private boolean checkServiceNotInited() {
        if (mNetworkService == null) {
            ShowUtils.msgBox("服务正在初始化...");
            return true;
        }
        return false;
    }

    private boolean isRunning() {
        return true;
    }

    /**
     * Needs mProjectionDevice to be set, as it reads the target's ip directly.
     */
    private void sendMsg(String data) {
        MessageController.send(mProjectionDevice.ip, NetConstants.MESSAGE_PORT, data);
    }

    private void sendMsgAsync(String ip, String data, MessageController.OnCallback callback) {
        MessageController.sendAsync(ip, NetConstants.MESSAGE_PORT, data, callback);
    }

    /**
     * isBeginProjection is cleared first, so later calls from updateDeviceState, onDisconnect or
     * the stop button return at once. Screen sync stops before the stop message goes to the
     * target, and the urgent listener closes before both target references are cleared.
     */
    private void stopProjection() {
        if (!isBeginProjection)
            return;
        isBeginProjection = false;
        mCurrentView.setVisibility(View.INVISIBLE);
        mCurrentView.invalidate();
        mDeviceListView.setVisibility(View.VISIBLE);
        //屏幕投射服务
        mNetworkService.stopSyncScreen();
        // Uses the shared DeviceUtils copy, which initRequestProjection set together with
        // mProjectionDevice.
        if (DeviceUtils.mProjectionDevice != null) {
            //发送停止投屏指令
            MessageController.sendAsync(DeviceUtils.mProjectionDevice.ip, NetConstants.MESSAGE_PORT, MessageType.TYPE_STOP_PROJECTION);
        }
        mNetworkService.stopReceiveUrgent();
        mProjectionDevice = null;
        DeviceUtils.mProjectionDevice = null;
    }

    private void initNetworkService() {
        // onServiceConnected registers this activity for projection callbacks and initializes the
        // service with the same ProjectionManager; onServiceDisconnected sets the field back to
        // null, which makes the projection paths refuse.
        mNetworkServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                NetworkService.MyBinder mBinder = (NetworkService.MyBinder) service;
                mNetworkService = mBinder.getInstance();
                mNetworkService.setCallback(MainActivity.this);
                mNetworkService.init(MainActivity.this, mProjectionManager);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mNetworkService = null;
            }
        };
        Intent intent = new Intent(this, NetworkService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy
        // through stopNetworkService.
        bindService(intent, mNetworkServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 停止服务
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the service, then releases the multicast lock taken in initData.
        stopNetworkService();
        if (mMulticastLock != null)
            NetUtils.disableMulticast(mMulticastLock);
    }

    private void stopNetworkService() {
        if (mNetworkServiceConn != null)
            unbindService(mNetworkServiceConn);
    }

    @Override
    public void onReceiveDevice(Device device) {
        synchronized (mDeviceList) {
            Device findDevice = null;
            for (Device d : mDeviceList) {
                if (TextUtils.equalsValue(d.mac, device.mac)) {
                    findDevice = d;
                    break;
                } else if (TextUtils.equalsValue(d.ip, device.ip)) {
                    findDevice = d;
                    break;
                }
            }
            if (findDevice == null) {
                //new device
                device.lastResponseTime = Utils.getSystemTime();
                mHandler.sendMessage(mHandler.obtainMessage(0, device));
            } else {
                findDevice.lastResponseTime = Utils.getSystemTime();
                findDevice.deviceId = device.deviceId;
                findDevice.ip = device.ip;
                mHandler.sendMessage(mHandler.obtainMessage(1, findDevice));
            }
        }
    }

    /**
     * Single probe to the message port; the result feeds the fail counter in UrgentDataRunnable.
     */
    private boolean sendUrgentData(String ip) {
        return MessageController.sendUrgent(ip, NetConstants.MESSAGE_PORT);
    }

    private boolean sendUrgentData(String ip, int count, long time) {
        return MessageController.sendUrgent(ip, NetConstants.MESSAGE_PORT, count, time);
    }

    @Override
    public void onProjectionScreen(final Device device, int position) {
        execProjection(device);
    }

    /**
     * Shows its own message when the service is unbound, before startProjection's checks run.
     */
    private void execProjection(final Device device) {
        if (mNetworkService != null) {
            startProjection(device);
        } else {
            ShowUtils.msgBox("服务还未启动！");
        }
    }

    @Override
    public void onBroadcastReceive(Context context, Intent intent) {

    }

    @Override
    public void onClick(View v) {
        // The two mode buttons send their type prefix plus the local IP to the current target, and
        // do nothing when no target is set; the settings and about icons open other activities.
        switch (v.getId()) {
            case R.id.bn_stop_projection:
                stopProjection();
                break;
            case R.id.iv_menu_main:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_menu_about:
                Intent intent1 = new Intent(this, RegisterActivity.class);
                startActivity(intent1);
                break;
            case R.id.bn_change_display_mode:
                if(mProjectionDevice != null)
                    sendMsgAsync(mProjectionDevice.ip, MessageType.TYPE_CHANGE_DISPLAY_MODE+NetUtils.getLocalIp(), null);
                break;
            case R.id.bn_change_window_size:
                if(mProjectionDevice != null)
                    sendMsgAsync(mProjectionDevice.ip, MessageType.TYPE_CHANGE_WINDOW_SIZE+NetUtils.getLocalIp(), null);
                break;
        }
    }

    /**
     * Popup anchored to the main menu icon. The show-all item's title reflects
     * Config.isShowAllDevice; choosing it flips and saves the flag, then rebuilds the list.
     */
    private void showMainMenu() {
        PopupMenu mPopupMenu = new PopupMenu(this, iv_menu_main);
        mPopupMenu.inflate(R.menu.menu_main);
        MenuItem mi_show_all_device = mPopupMenu.getMenu().findItem(R.id.mi_show_all_device);
        mi_show_all_device.setTitle(Config.isShowAllDevice ? "仅显示在线设备" : "显示所有设备");
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mi_show_all_device:
                        Config.isShowAllDevice = !Config.isShowAllDevice;
                        Config.save();
                        updateDeviceList();
                        break;
                    case R.id.mi_settings:
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        mPopupMenu.show();
    }

    /**
     * With show-all on, the list is replaced by every device stored in DeviceDB; otherwise offline
     * entries are removed in place through the iterator, which avoids
     * ConcurrentModificationException from removing inside a for-each.
     */
    private void updateDeviceList() {
        if (Config.isShowAllDevice) {
            mDeviceList.clear();
            mDeviceList.addAll(DeviceDB.getAllDevices());
        } else {
            Iterator<Device> iterator = mDeviceList.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if (!device.isOnline)
                    iterator.remove();
            }
        }
        refreshList();
    }

    @Override
    public void onDisconnect(String ip, int port) {
        stopProjection();
    }

    @Override
    public void onConnected(boolean isSuccess, String ip) {
        Device device = findDevice(ip);
        if (isSuccess) {
            if (device != null) {
                tv_projection.setText(device.model);
            } else {
                tv_projection.setText(ip);
            }
        } else {
            //连接失败
            stopProjection();
            if (device != null) {
                ShowUtils.msgBox("设备 " + device.model + " 拒绝连接！");
            } else {
                ShowUtils.msgBox("设备已离线！");
            }
        }
    }

    @Override
    public void onDeviceAccess(Device device) {
    }

    @Override
    public void onConnectCanceled(String ip) {

    }

    /**
     * Matches on IP only, unlike isSameDevice, which also accepts a MAC match.
     */
    private Device findDevice(String ip) {
        synchronized (mDeviceList) {
            for (Device device : mDeviceList) {
                if (TextUtils.equals(ip, device.ip)) {
                    return device;
                }
            }
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a list row starts projection only when the local device is a television. Other
        // device types go through the adapter's onProjectionScreen callback.
        if (mDeviceType == DeviceType.TYPE_TELEVISION) {
            // The position indexes mDeviceList directly because the adapter is built over this
            // same list.
            final Device device = mDeviceList.get(position);
            execProjection(device);
        }
    }

    private boolean isSameDevice(Device device1, Device device2) {
        // Either a MAC match or an IP match is enough for two entries to count as the same device.
        return TextUtils.equalsValue(device1.mac, device2.mac) || TextUtils.equalsValue(device1.ip, device2.ip);
    }

    /**
     * Last touch point in view coordinates, updated on press and on each move.
     */
    private int prevX, prevY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each move sends the change since the previous event, not since the press, then moves the
        // reference point. Example: down at (100,200) and a move to (110,195) sends 10,-5; a next
        // move to (115,195) sends 5,0. The payload is the type prefix, local IP, then ",dx,dy".
        // Returning true keeps this view receiving the rest of the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevX = (int) event.getX();
                prevY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                int moveX = x - prevX;
                int moveY = y - prevY;
                sendMsgAsync(mProjectionDevice.ip, MessageType.TYPE_CHANGE_WINDOW_POS + NetUtils.getLocalIp()+","+moveX+","+moveY, null);
                prevX = x;
                prevY = y;
                break;
        }
        return true;
    }

    /**
     * Loops until the activity is destroyed, once every MONITOR_INTERVAL (1000 ms). Each pass
     * probes every listed device except the current target and devices projecting onto this one,
     * each on the cached pool, then refreshes the Wi-Fi and IP labels. The pool is shut down when
     * the loop ends.
     */
    private class DeviceMonitorThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isDestroyed()) {
                synchronized (mDeviceList) {
                    // Read once: stopProjection may clear the field on the UI thread meanwhile.
                    Device projectionDevice = mProjectionDevice;
                    Iterator<Device> iterator = mDeviceList.iterator();
                    while (iterator.hasNext()) {
                        Device device = iterator.next();
                        if (projectionDevice != null && isSameDevice(device, projectionDevice))
                            continue;
                        if (isProjecting(device))
                            continue;
                        // One probe task per device per pass, queued on the cached pool so a slow
                        // probe does not hold up the loop or the lock.
                        mExecutorService.execute(new UrgentDataRunnable(device));
                    }
                }
                // The Wi-Fi and IP labels are refreshed on every pass as well.
                updateCurrentDevice();
                ThreadUtils.sleep(MONITOR_INTERVAL);
            }
            // shutdown lets queued probes finish but accepts no new tasks.
            mExecutorService.shutdown();
        }
    }

    /**
     * Probes on a pool thread and applies the result on the UI thread, so failCount and list
     * removal change there. A success resets the count; removal happens on the fifth failure in a
     * row. Example: four failures then a success resets to 0, and five fresh failures are needed
     * again.
     */
    private class UrgentDataRunnable implements Runnable {
        Device mDevice;

        public UrgentDataRunnable(Device device) {
            mDevice = device;
        }

        @Override
        public void run() {
            final boolean success = sendUrgentData(mDevice.ip);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        mDevice.failCount = 0;
                    } else {
                        mDevice.failCount++;
                        // Equality rather than >= fires the removal once, when the count reaches
                        // 5.
                        if (mDevice.failCount == 5) {
                            synchronized (mDeviceList) {
                                mDeviceList.remove(mDevice);
                            }
                            refreshList();
                            updateDeviceState();
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing before initData has created the adapter.
     */
    public void refreshList() {
        if (mDeviceLvwAdapter != null) {
            mDeviceLvwAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Unchecked cast helper so callers skip the explicit view cast.
     */
    protected <T extends View> T $(int resId) {
        return (T) super.findViewById(resId);
    }

    private void initTest() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the manager can complete a pending requestProjection with the user's
        // answer.
        mProjectionManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //显示Home
            moveTaskToBack(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Re-syncs the list and projection state each time the screen comes back to the
        // foreground.
        super.onResume();
        refreshList();
        updateDeviceState();
    }
}
