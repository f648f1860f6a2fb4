/*
 * Sends one newline-terminated text message per TCP connection, either blocking or on a new
 * thread. send opens a socket, writes the message followed by "\n", flushes and closes. It returns
 * true only if the write and flush finished; any exception is printed and gives false. sendUrgent
 * sends URGENT_DATA, and one overload retries with a delay. sendAsync runs send on a fresh thread
 * and reports the result on ScreenApplication.mHandler.
 */
package com.jalvalin.anyscreen.net;

import com.jalvalin.anyscreen.application.ScreenApplication;
import com.jalvalin.anyscreen.util.ThreadUtils;

import java.io.OutputStream;
import java.net.Socket;

public class MessageController {
    public interface OnCallback{
        void onCompleted(boolean isSuccess, String ip, int port, String message);
    }

    public static boolean send(String ip, int port, String message) {
        Socket socket = null;
        boolean result=false;
        try {
            socket = new Socket(ip, port);
            OutputStream os = socket.getOutputStream();
            // getBytes() encodes with the platform default charset.
            os.write(( message+"\n" ).getBytes());
            os.flush();
            result=true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static boolean sendUrgent(String ip, int port) {
        return send(ip,port, MessageType.URGENT_DATA);
    }

    public static boolean sendUrgent(String ip, int port, int sendTimeLimit, long sendDelay) {
        int times=0;

        while(!sendUrgent(ip,port)){
            // Retries stop when the attempt count reaches sendTimeLimit or ThreadUtils.sleep
            // returns true. A limit of 3 allows at most three attempts. A limit of zero or less
            // never matches, so only a success or sleep returning true ends the loop.
            if(++times==sendTimeLimit||ThreadUtils.sleep(sendDelay)){
                return false;
            }
        }
        return true;
    }
    
    public static void sendAsync(final String ip, final int port, final String msg, final OnCallback callback){
        new Thread(){
            @Override
            public void run() {
                final boolean isSuccess=send(ip,port,msg);
                // The result is posted to the application handler, so onCompleted runs on that
                // handler's thread rather than the sending thread. The callback may be null.
                ScreenApplication.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback!=null){
                            callback.onCompleted(isSuccess,ip,port,msg);
                        }
                    }
                });
            }
        }.start();
    }

    public static void sendAsync(final String ip, final int port, final String msg){
        sendAsync(ip,port,msg,null);
    }
}
