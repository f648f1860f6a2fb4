/*
 * Runs the LAN side of screen projection as an Android service: once init is called, it binds a
 * TCP message port (retrying every second), then starts UDP broadcasts announcing this device and
 * listening for others. Each accepted connection is read on a pool thread, and its first line is
 * forwarded with the sender ip to mHandler, which dispatches by message-type prefix to start, stop
 * or reshape projections. The outgoing screen sync, the urgent port and the optional heartbeat
 * monitor are separate threads whose results return through the OnProjectionCallback set by
 * setCallback. exit, run from onDestroy, flips isExit and closes every socket so all loops end.
 */
package com.jalvalin.anyscreen.net;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalvalin.anyscreen.Config;
import com.jalvalin.anyscreen.activity.MainActivity;
import com.jalvalin.anyscreen.activity.ReceiveActivity;
import com.jalvalin.anyscreen.application.Dbg;
import com.jalvalin.anyscreen.application.ScreenApplication;
import com.jalvalin.anyscreen.device.AccessControlMode;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceScreen;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.device.DeviceWindow;
import com.jalvalin.anyscreen.net.record.OnProjectionCallback;
import com.jalvalin.anyscreen.net.record.ScreenSync;
import com.jalvalin.anyscreen.util.Constants;
import com.jalvalin.anyscreen.util.ShowUtils;
import com.jalvalin.anyscreen.util.TextUtils;
import com.jalvalin.anyscreen.util.ThreadUtils;
import com.jalvalin.anyscreen.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网内网络通讯后台服务
 * 与投屏相关的网络操作都在这里执行
 */

public class NetworkService extends Service {

    /**
     * Filled by casting the listener passed to init, so that listener must be a MainActivity or
     * init throws ClassCastException.
     */
    private MainActivity mActivity;
    private UDPBroadcastSend mUdpBroadcastSend;
    private UDPBroadcastReceive mUdpBroadcastReceive;
    private ServerSocket mUrgentSocket;
    private ServerSocket mReceiveMessageSocket;

    private ExecutorService mExecutorService;
    private OnProjectionCallback callback;
    private ProjectionManager mProjectionManager;
    private Thread mReceiveMessageThread;
    private UDPBroadcastReceive.OnReceiveDeviceListener onReceiveDeviceListener;
    /**
     * Set only by exit; read by isRunning and by the delayed broadcast start, so nothing new is
     * started after the service has gone.
     */
    private boolean isExit;
    /**
     * Set in onCreate and cleared at the end of exit, so getInstance returns null before creation
     * and after destruction.
     */
    public static NetworkService instance;
    private ScreenSync mScreenSync;
    private Thread mMonitorScreenThread;
    public static boolean isMainScreenExiting;
    /**
     * Static mirror of mScreenSync, set and cleared together with it.
     */
    public static ScreenSync screenSyncInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Must be called after binding and before any messages are expected; it creates the pool that
     * receives connections and starts the receiving thread, which later starts the broadcasts.
     */
    public void init(UDPBroadcastReceive.OnReceiveDeviceListener listener, ProjectionManager mProjectionManager) {
        this.mActivity = (MainActivity) listener;
        this.mProjectionManager = mProjectionManager;
        mExecutorService = Executors.newCachedThreadPool();
        onReceiveDeviceListener = listener;

        // 接收消息
        initReceiveMessage();
    }


    /**
     * Thread.interrupted also clears the calling thread's interrupt flag, so one interrupt is
     * reported once; the loops that use this rely on isExit or a closed socket to keep them
     * stopped.
     */
    private boolean isRunning() {
        return !isExit && !Thread.interrupted();
    }

    private void initReceiveMessage() {
        mReceiveMessageThread = new Thread() {
            @Override
            public void run() {
                // Binding retries once a second while the port is taken, until it succeeds, the
                // service exits, or ThreadUtils.sleepSecond returns true.
                while (isRunning()) {
                    try {
                        mReceiveMessageSocket = new ServerSocket(NetConstants.MESSAGE_PORT);
                        break;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (ThreadUtils.sleepSecond(1)) {
                        break;
                    }
                }

                // Broadcasting starts only after the message port is bound, 50 ms later on
                // mHandler's thread, so peers that find this device can already reach the port.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // not after the service has exited
                        if (!isExit) initBroadcast();
                    }
                }, 50);

                // accept blocks; exit closes the socket, which makes accept throw, and isExit then
                // ends the loop.
                while (isRunning()) {
                    Socket socket = null;
                    try {
                        socket = mReceiveMessageSocket.accept();
                        // Each connection gets its own pool task so a slow sender does not hold up
                        // accept.
                        mExecutorService.execute(new ReceiveThread(socket));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mReceiveMessageThread.start();
    }


    /**
     * 初始化udp广播
     */
    private void initBroadcast() {

        // 发送udp广播
        mUdpBroadcastSend = new UDPBroadcastSend(NetUtils.getLocalBroadcastAddress(),
                NetConstants.BROADCAST_PORT);
        // Announces this device's info repeatedly, with an interval argument of 1000, to the local
        // broadcast address on BROADCAST_PORT.
        mUdpBroadcastSend.start(DeviceUtils.makeLocalDeviceInfo(), 1000);

        // 接收udp广播，收听是否有设备可投屏
        mUdpBroadcastReceive = new UDPBroadcastReceive(NetConstants.BROADCAST_PORT);
        // The listener is attached before start so that the first device received already reaches
        // it.
        mUdpBroadcastReceive.setOnReceiveDeviceListener(onReceiveDeviceListener);
        mUdpBroadcastReceive.start();
    }


    /**
     * 打开紧急消息端口，结果通过回调返回
     */
    public void startReceiveUrgent(final OnServerSocketCallback callback) {
        // Binding and accepting block, so both run on a fresh thread; only the bind result is
        // posted back to mHandler.
        new Thread() {
            @Override
            public void run() {
                try {
                    mUrgentSocket = new ServerSocket(NetConstants.SCREEN_URGENT_PORT);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCompleted(true, mUrgentSocket, NetConstants.SCREEN_URGENT_PORT);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // On failure the callback still receives whatever mUrgentSocket
                                // currently holds, together with the port.
                                callback.onCompleted(false, mUrgentSocket, NetConstants.SCREEN_URGENT_PORT);
                            }
                        }
                    });
                }
                // Takes and closes each heartbeat until stopReceiveUrgent closes the socket.
                ServerSocket urgentSocket = mUrgentSocket;
                // The local copy keeps the loop on the socket it bound even after
                // stopReceiveUrgent nulls the field; once that socket is closed, accept throws and
                // isClosed ends the loop.
                while (urgentSocket != null && !urgentSocket.isClosed()) {
                    try {
                        urgentSocket.accept().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    /**
     * Closing the socket is what unblocks the accept loop started by startReceiveUrgent.
     */
    public void stopReceiveUrgent() {
        try {
            if (mUrgentSocket != null) {
                mUrgentSocket.close();
                mUrgentSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnServerSocketCallback {
        void onCompleted(boolean isSuccess, ServerSocket serverSocket, int port);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Lets a bound client reach this service object directly, which is how init and setCallback
     * get called.
     */
    public class MyBinder extends Binder {
        public NetworkService getInstance() {
            return NetworkService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exit();
    }

    /**
     * Order matters: isExit is set first so that the loops woken by the interrupt and the socket
     * closes see it and stop instead of retrying.
     */
    private void exit() {
        isExit = true;
        try {

            // 停止消息接收和所有广播
            if (mReceiveMessageThread != null) {
                mReceiveMessageThread.interrupt();
            }

            if (mReceiveMessageSocket != null) {
                // Interrupting alone does not wake ServerSocket.accept; closing the socket does.
                mReceiveMessageSocket.close();
            }

            if (mUdpBroadcastReceive != null) {
                mUdpBroadcastReceive.stop();
            }

            if (mUdpBroadcastSend != null) {
                mUdpBroadcastSend.stop();
            }

            // 关闭紧急消息端口和屏幕同步
            stopReceiveUrgent();
            stopSyncScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance = null;
    }

    /**
     * Reads only the first line of each connection, so one connection carries one message; the
     * reader is closed when done.
     */
    private class ReceiveThread implements Runnable {
        Socket socket = null;

        public ReceiveThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String msg = br.readLine();
                // Lines equal to MessageType.URGENT_DATA, and connections closed before sending a
                // line, are dropped without reaching the handler.
                if (msg != null && !msg.equals(MessageType.URGENT_DATA)) {
                    String ip = NetUtils.getIpByInetAddress(socket.getInetAddress());
                    Message message = new Message();
                    message.obj = msg;
                    Bundle bundle = new Bundle();
                    // The sender ip travels in the bundle because msg.obj carries only the text
                    // line.
                    bundle.putString("ip", ip);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created while the service is constructed on the main thread, so handleMessage runs there,
     * where activities, windows and callbacks are touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String str = (String) msg.obj;
            String ip = msg.getData().getString("ip");
            // Everything after the first colon is the payload: for a line of the form TYPE:8000
            // the data is "8000"; without a colon the data is empty.
            int colonIndex = str.indexOf(':');
            String data = "";
            if (colonIndex != -1) {
                data = str.substring(colonIndex + 1);
            }

            // Types are tested in this order and the first prefix that matches wins.
            if (str.startsWith(MessageType.TYPE_REQUEST_PROJECTION)) { // 请求投屏
                Device device = DeviceUtils.parseDeviceInfo(data);
                if (device != null) {
                    device.ip = ip;
                    responseProjection(device);
                } else {
                    ShowUtils.msgBox("获取设备信息失败，请重新投屏");
                }

            } else if (str.startsWith(MessageType.TYPE_RESPONSE_PROJECTION)) { // 投屏响应

                // A response is honoured only from the device this side asked to project to;
                // responses from other addresses are ignored.
                if (DeviceUtils.mProjectionDevice != null) {
                    if (TextUtils.equals(ip, DeviceUtils.mProjectionDevice.ip)) {
                        // 接收到投屏响应，获取服务器端口，启动投屏服务
                        int port = Utils.stringToInt(data);
                        // A port of 0 is treated as failure and no sync is started.
                        if (port != 0) {
                            Dbg.print("同屏开始，ip=" + ip + ", port=" + port);
                            if (callback != null) {
                                callback.onConnected(true, ip);
                            }
                            // The callback hears onConnected before the sync starts, and
                            // startSyncScreen ignores the response if a sync is already running.
                            startSyncScreen(ip, port);
                        } else {
                            ShowUtils.msgBox("获取投射端口失败，请检查网络");
                        }
                    }
                }

            } else if (str.startsWith(MessageType.TYPE_STOP_PROJECTION)) { // 停止同屏/退出投屏
                stopReceiveScreen(ip);

            } else if (str.startsWith(MessageType.TYPE_PROJECTION_END)) { // 同屏退出
                if (callback != null) {
                    // The payload is parsed as a port number and passed to onDisconnect together
                    // with the sender ip.
                    callback.onDisconnect(ip, Utils.stringToInt(data));
                }

            } else if (str.startsWith(MessageType.TYPE_CONNECT_DENIED)) { // 拒绝连接
                if (callback != null) {
                    callback.onConnected(false, ip);
                }

            } else if (str.startsWith(MessageType.TYPE_CHANGE_DISPLAY_MODE)) { // 改变同屏模式
                // Here the payload is a device ip; a screen shown in a window goes back to the
                // main UI, and a full screen is moved into a window.
                DeviceScreen deviceScreen = DeviceUtils.findDeviceScreenByIp(data);
                if (deviceScreen != null) {
                    if (deviceScreen.isWindowMode()) {
                        deviceScreen.getWindow().switchToMainUI();
                    } else {
                        switchScreenToWindow(deviceScreen.getDevice());

                    }
                }

            } else if (str.startsWith(MessageType.TYPE_CHANGE_WINDOW_SIZE)) { // 改变窗口大小
                // A screen not yet in window mode is switched to a window instead of being
                // resized.
                DeviceScreen deviceScreen = DeviceUtils.findDeviceScreenByIp(data);
                if (deviceScreen != null) {
                    if (deviceScreen.isWindowMode()) {
                        deviceScreen.getWindow().changeWindowSize();

                    } else {
                        switchScreenToWindow(deviceScreen.getDevice());
                    }
                }
            } else if (str.startsWith(MessageType.TYPE_CHANGE_WINDOW_POS)) { // 移动窗口位置
                String[] split = data.split(",");
                if (split != null && split.length == 3) {
                    String fromIp = split[0];
                    int x = Utils.stringToInt(split[1]);
                    int y = Utils.stringToInt(split[2]);
                    Dbg.print(fromIp, x, y);
                    DeviceScreen deviceScreen = DeviceUtils.findDeviceScreenByIp(fromIp);
                    if (deviceScreen != null && deviceScreen.isWindowMode()) {
                        deviceScreen.getWindow().changeWindowPos(x, y);
                    }
                }
            }
        }
    };


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service context
     * rather than from an activity.
     */
    private void switchScreenToWindow(Device device) {
        // 之前是主界面显示形式，现在要切换为弹窗形式
        Intent intent = new Intent(NetworkService.this, ReceiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.DEVICE, device);
        intent.putExtra(Constants.TYPE, ReceiveActivity.FLAG_SWITCH_TO_WINDOW);
        startActivity(intent);
    }

    /**
     * 开始同步屏幕
     */
    private void startSyncScreen(String ip, int port) {
        // Only one outgoing sync runs at a time; stopSyncScreen must clear mScreenSync before
        // another can start.
        if (null == mScreenSync) {
            // The sync gets whatever getMediaProjection returns, which is null until screen
            // capture consent has produced a projection.
            mScreenSync = new ScreenSync(NetworkService.this, mProjectionManager.getMediaProjection(), ip, port);
            mScreenSync.setCallback(callback);
            mScreenSync.start();
            screenSyncInstance = mScreenSync;
        }
    }

    // 监视同屏连接
    private void startMonitorScreenUrgent(final String ip, final int port) {
        // Probes port + 10 once per round and sleeps a second between rounds; with port 8000 the
        // probe goes to 8010. A failed probe reports onDisconnect but does not end the loop, so
        // repeated failures report repeatedly.
        mMonitorScreenThread = new Thread() {
            @Override
            public void run() {
                while (isRunning()) {
                    if (!MessageController.sendUrgent(ip, port + 10, 3, 1000)) {
                        // 没有响应，通知连接断开
                        ScreenApplication.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDisconnect(ip, port + 10);
                                }

                            }
                        });
                    }

                    if (ThreadUtils.sleepSecond(1)) {
                        break;
                    }
                }
            }
        };

        mMonitorScreenThread.start();
    }

    // 不再监视同屏连接
    private void stopMonitorScreenUrgent() {
        // The interrupt ends the loop through isRunning or when ThreadUtils.sleepSecond returns
        // true.
        if (mMonitorScreenThread != null) {
            mMonitorScreenThread.interrupt();
        }
    }

    /**
     * 关闭屏幕同步
     */
    public void stopSyncScreen() {

        // Stopping and nulling the sync lets the next projection response start a new one.
        if (mScreenSync != null) {
            mScreenSync.stop();
            mScreenSync = null;
        }

        screenSyncInstance = null;
    }


    /**
     * 响应投屏，创建投屏服务(大屏操作)
     */
    private void responseProjection(Device device) {
        // In auto-deny mode, every request is answered with a denial and no screen is created.
        if (Config.accessControlMode == AccessControlMode.TYPE_AUTO_DENIED) {
            sendDeniedMessage(device);
            return;
        }
        startNewScreen(device);


    }

    /**
     * 发送拒绝连接提示
     */
    public void sendDeniedMessage(Device device) {

        // Sent to the requester's MESSAGE_PORT; this class's own handler turns that message type
        // into onConnected(false).
        MessageController.sendAsync(device.ip,
                NetConstants.MESSAGE_PORT,
                MessageType.TYPE_CONNECT_DENIED);
    }

    /**
     * 创建新投屏
     */
    public void startNewScreen(Device device) {

        // 是否正在同屏
        DeviceScreen oldDeviceScreen = findProjectingScreen(device);
        // A second request from the same ip replaces its running screen: the old screen is removed
        // from both lists and released before the new one is created.
        if (oldDeviceScreen != null) {
            // 从列表中删除
            DeviceUtils.mScreenList.remove(oldDeviceScreen);
            DeviceUtils.mScreenPortList.remove(oldDeviceScreen.getPort());
            // 停止这个同屏
            oldDeviceScreen.release();
        }

        newDeviceScreen(device);
    }

    /**
     * Returns the first screen whose device ip matches, or null when none does.
     */
    private DeviceScreen findProjectingScreen(Device device) {

        for (DeviceScreen deviceScreen :
                DeviceUtils.mScreenList) {
            if (TextUtils.equals(deviceScreen.getDevice().ip, device.ip)) {
                return deviceScreen;
            }
        }
        return null;
    }

    /**
     * 创建新的投屏界面
     */
    private void newDeviceScreen(Device device) {

        // FLAG_NEW_PROJECTION tells ReceiveActivity to create a new screen for this device.
        Intent intent = new Intent(NetworkService.this, ReceiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.DEVICE, device);
        intent.putExtra(Constants.TYPE, ReceiveActivity.FLAG_NEW_PROJECTION);
        startActivity(intent);

    }


    /**
     * 停止接收tcp投屏数据
     */
    public void stopReceiveScreen(String ip) {

        // A window-mode screen is released directly; a full screen is stopped by sending
        // FLAG_STOP_PROJECTION with the ip to the running ReceiveActivity.
        DeviceScreen deviceScreen = DeviceUtils.findDeviceScreenByIp(ip);
        if (deviceScreen != null) {
            if (deviceScreen.isWindowMode()) {

                DeviceWindow deviceWindow = deviceScreen.getWindow();
                if (deviceWindow != null) {
                    deviceWindow.release();
                }

            } else {

                ReceiveActivity instance = ReceiveActivity.getInstance();
                // The stop intent is sent only while a ReceiveActivity exists and is not
                // finishing.
                if (instance != null && !instance.isFinishing()) {
                    Intent intent = new Intent(NetworkService.this, ReceiveActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Constants.TYPE, ReceiveActivity.FLAG_STOP_PROJECTION);
                    intent.putExtra(Constants.IP, ip);
                    startActivity(intent);
                }
            }
        }
        // Runs whether or not a screen was found, with no null check, so setCallback must have
        // been called before a stop message arrives.
        callback.onConnectCanceled(ip);
    }

    public void setCallback(OnProjectionCallback callback) {
        this.callback = callback;
    }

    public static NetworkService getInstance() {
        return instance;
    }
}
