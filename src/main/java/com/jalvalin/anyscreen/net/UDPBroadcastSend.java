/*
 * Repeatedly sends one text message as a UDP datagram to a configured address and port from a
 * background thread. start creates a BroadcastThread that first retries opening a
 * broadcast-enabled DatagramSocket every 5 seconds until it succeeds or is stopped, then calls
 * sendSync with the message once per interval. stop raises the break flag, interrupts that thread
 * and closes the socket. The worker and callers share inetAddress, mSocket, mInit and mBreakFlag,
 * and sendSync sends nothing until the worker has set mInit.
 */
package com.jalvalin.anyscreen.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/***
 * UDP广播发送端
 *
 */
public class UDPBroadcastSend {

    /**
     * Resolved with InetAddress.getByName on each setup attempt in the worker thread, so either a
     * host name or a literal address works.
     */
    private String ip;

    private int port;

    /**
     * Written by the worker thread before it sets mInit; sendSync reads it as the packet
     * destination.
     */
    private InetAddress inetAddress = null;

    private DatagramSocket mSocket;

    /***
     * 初始化完成
     */
    private boolean mInit;

    /***
     * 停止任务
     */
    private boolean mBreakFlag;

    /***
     * 线程
     */
    private Thread mThread;
    private BroadcastThread mBroadcastThread;

    /***
     * @param ip   广播地址，如"255.255.255.255"
     * @param port 广播端口号
     */
    public UDPBroadcastSend(String ip, int port) {
        this.port = port;
        this.ip = ip;
    }

    /**
     * Returns at once; socket setup and sending happen on the new thread, and interval is the
     * pause in milliseconds between sends.
     */
    public void start(String text, long interval) {
        mBroadcastThread = new BroadcastThread(text, interval);
        mBroadcastThread.start();
    }

    /**
     * The flag is set before the interrupt, so the loops end even if the interrupt lands while the
     * thread is not sleeping.
     */
    public void stop() {
        breakTask();
        mInit = false;
        if (mBroadcastThread != null) {
            mBroadcastThread.interrupt();
            mBroadcastThread = null;
        }
        // sendSync() is guarded only by mInit, which is cleared just above.
        if (mSocket != null) mSocket.close();
        mSocket = null;
    }

    private boolean isBreak() {
        // Thread.interrupted clears the calling thread's interrupt status, so an interrupt is seen
        // by one check only; mBreakFlag keeps the stop visible to later checks.
        return mBreakFlag || Thread.interrupted();
    }

    private boolean isRunning() {
        return !isBreak();
    }

    private void breakTask() {
        mBreakFlag = true;
    }

    /***
     * 发送消息并等待（同步阻塞）
     *
     * @param message 消息内容
     */
    public synchronized void sendSync(String message) {
        if (mInit) {
            DatagramPacket mDatagramPacket;
            try {
                // A null or empty message still sends a zero-length datagram rather than skipping
                // the send.
                if (message != null && message.length() > 0) {
                    // getBytes uses the platform default charset.
                    byte[] data = message.getBytes();
                    mDatagramPacket = new DatagramPacket(data, data.length, inetAddress, port);
                } else {
                    mDatagramPacket = new DatagramPacket(new byte[0], 0, inetAddress, port);
                }
                mSocket.send(mDatagramPacket);
            } catch (Exception e) {
                // A failed send is only printed; the send loop goes on and tries again after the
                // next interval.
                e.printStackTrace();
            }
        }
    }

    public boolean isInit() {
        return mInit;
    }

    /**
     * Returns true when the sleep was interrupted and false when it ran to the end, so callers
     * break out of their loop on true.
     */
    public static boolean mySleep(long ms) {
        try {
            Thread.sleep(ms);
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean sleepSecond(long second) {
        // Seconds become milliseconds in long arithmetic, e.g. 5 gives 5000.
        return mySleep(1000 * second);
    }

    private class BroadcastThread extends Thread {
        private String m_message;

        private long interval;

        public BroadcastThread(String message, long interval) {
            this.m_message = message;
            this.interval = interval;
        }

        @Override
        public void run() {
            super.run();
            // Both flags are reset when the thread begins, so a stop from an earlier run does not
            // end this one.
            mInit = false;
            mBreakFlag = false;
            while (isRunning()) {
                try {
                    // Setup loop: a host name that can't be resolved is retried after 5 seconds,
                    // while other failures end setup at once if a stop was requested.
                    inetAddress = InetAddress.getByName(ip);
                    mSocket = new DatagramSocket();
                    mSocket.setBroadcast(true);
                    mSocket.setSendBufferSize(1024);
                    mInit = true;
                    break;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isBreak()) {
                        break;
                    }
                }
                if(sleepSecond(5)) break;
            }

            // Send loop: with an interval of 1000 the message goes out about once per second, plus
            // the time each send takes.
            while (isRunning()) {
                sendSync(m_message);
                if(mySleep(interval)) break;
            }
        }
    }

}
