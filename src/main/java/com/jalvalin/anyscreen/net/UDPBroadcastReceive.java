/*
 * Listens for UDP broadcasts on one port on a background thread and reports each sender as a
 * Device. Each pass opens a socket, waits for one datagram, drops it if it came from this device,
 * fills a Device from the sender ip and the parsed payload, hands it to the listener, and closes
 * the socket. stop ends the loop by setting a flag, interrupting the thread and closing the
 * current socket to wake the blocked receive.
 */
package com.jalvalin.anyscreen.net;

import com.jalvalin.anyscreen.application.Dbg;
import com.jalvalin.anyscreen.device.Device;
import com.jalvalin.anyscreen.device.DeviceUtils;
import com.jalvalin.anyscreen.util.TextUtils;
import com.jalvalin.anyscreen.util.ThreadUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPBroadcastReceive
{
	private int port;
	private BroadcastThread mBroadcastThread;
	private DatagramSocket mDatagramSocket;
	private DatagramPacket mDatagramPacket;
    private boolean isStopBroadcast;
	private InetAddress inetAddress=null;
	/**
	 * Size of the receive buffer; longer datagrams are cut to this length. The buffer is allocated
	 * when the thread starts, so setMaxMsgLength affects only the next start.
	 */
	private int maxMsgLength = 1024;
	private OnReceiveDeviceListener onReceiveDeviceListener;

	private long lastReceiveTime;
	
	public interface OnReceiveDeviceListener {
	    void onReceiveDevice(Device device);
    }
	
	public UDPBroadcastReceive(int port){
		this.port = port;
		
	}
	public void start(){
		mBroadcastThread = new BroadcastThread();
		mBroadcastThread.start();
	}
	
	/**
	 * Interrupting does not wake a blocked DatagramSocket.receive; closing the socket does, and
	 * the exception path then leaves the loop.
	 */
	public void stop(){
		isStopBroadcast = true;
		if(mBroadcastThread!=null){
			mBroadcastThread.interrupt();
		}
		if(mDatagramSocket!=null){
			mDatagramSocket.close();
			mDatagramPacket = null;
		}
	}
	public void setMaxMsgLength(int maxMsgLength) {
		this.maxMsgLength = maxMsgLength;
	}
	/**
	 * Stops the current thread and starts a new one on the same port.
	 */
	public void reset(){
		stop();
		start();
	}
	
	private class BroadcastThread extends Thread
    {
		@Override
		public void run()
		{
			super.run();
			isStopBroadcast = false;
            byte[] buf = new byte[maxMsgLength];
            // The thread's own packet: stop() clears the field while this loop may still run.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (true)
			{
				if(interrupted())
					return;
                String localIp = NetUtils.getLocalIp();
                // The socket of this pass, closed below; after a reset the field is another thread's.
                DatagramSocket socket = null;
    			try
                {

                	packet.setLength(buf.length);
                	// A new socket is bound on every pass and closed in finally, so the port is
                	// released between packets.
                	socket = mDatagramSocket = new DatagramSocket(port);
                	socket.setReceiveBufferSize(maxMsgLength);
    				socket.receive(packet);

                    String senderIp = NetUtils.getIpByInetAddress(packet.getAddress());
                    // 不接收自己的广播，只接收其他人的广播
                    if(TextUtils.has(localIp) && !TextUtils.equals(senderIp, localIp)) {

					int dataLen =packet.getLength();
					Device device = new Device();
					device.ip = senderIp;
					// An empty payload, or one that DeviceUtils.parseDeviceInfo cannot parse,
					// still reports a Device carrying only the sender ip.
					if(dataLen>0){
                        String msgData=new String(buf, 0, packet.getLength());
                        Device info = DeviceUtils.parseDeviceInfo(msgData);
                        if(info!=null) {
                            device.deviceId = info.deviceId;
                            device.model = info.model;
                            device.deviceType = info.deviceType;
                            device.mac = info.mac;
                        }
					}

					// The listener runs on this background thread, not on the main thread.
					if (onReceiveDeviceListener != null) {
						onReceiveDeviceListener.onReceiveDevice(device);
					}
                    }

                }
                catch (Exception e)
				{
					e.printStackTrace();
					Dbg.error("receive thread", e);
					// After any error, including the one caused by stop closing the socket, the
					// thread waits a second and leaves when ThreadUtils.sleepSecond returns true.
					if (ThreadUtils.sleepSecond(1)) {
                        break;
                    }
                    
                }
				finally
				{
					if (socket != null)
					{
						socket.close();
					}
				}

				// Checked after every pass, so a stop requested during a receive ends the thread
				// once that pass finishes.
				if(isStopBroadcast)
                    break;
            }
        }
    }

    public void setOnReceiveDeviceListener(OnReceiveDeviceListener onReceiveDeviceListener) {
        this.onReceiveDeviceListener = onReceiveDeviceListener;
    }
}
