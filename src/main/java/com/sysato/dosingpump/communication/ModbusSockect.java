/*
 * Opens one TCP connection to a configured IP and port and hands the connected socket to a
 * callback instead of using it itself. getInstance provides one shared instance, and setIpPort and
 * setCallBack must be called before run. run connects when startStop is true and otherwise closes
 * the current socket. Connecting blocks for up to 3 seconds, so run belongs on a worker thread.
 */
package com.sysato.dosingpump.communication;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ModbusSockect implements Runnable {
    private static ModbusSockect modbusSockect;
    /**
     * Replaced by a new Socket whenever it is found closed or a connect fails, because a closed
     * Socket cannot connect again.
     */
    Socket socket = null;
    private String IP = null;
    private int PORT = 0;
    boolean isConnect;
    public boolean startStop = false;
    RequestNetCallBack requestNetCallBack;

    public static ModbusSockect getInstance() {
        if (modbusSockect == null) {
            modbusSockect = new ModbusSockect();
        }
        return modbusSockect;
    }

    public ModbusSockect() {
        socket = new Socket();
    }

    /**
     * Closes only a socket that has connected; an unconnected one is left for startConnect to
     * reuse.
     */
    public void stopConnect() {

        try {
            if (socket != null && socket.isConnected()) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCallBack(RequestNetCallBack callBack) {
        this.requestNetCallBack = callBack;
    }


    public void setIpPort(String ip, int port) {
        IP = ip;
        PORT = port;
    }


    /**
     * Always returns false, so isConnect never becomes true. Success is reported only through
     * requestNetCallBack.success, which must be set before a connection succeeds; a failed connect
     * through requestNetCallBack.fail.
     */
    public boolean startConnect() {
        if (socket.isClosed()) {
            socket = new Socket();
        }
        InetSocketAddress socketAddress = new InetSocketAddress(IP, PORT);
        try {
            socket.connect(socketAddress, 3 * 1000);
        } catch (IOException e) {
            Log.i("rock", "IOException:" + e);
            e.printStackTrace();
            // The failed socket is closed inside but not marked so: a fresh one for the next attempt.
            socket = new Socket();
            requestNetCallBack.fail(e.toString());
        }
        // Also reached after a failed connect, but the replacement socket is unconnected then, so
        // success is not called.
        if (socket != null && socket.isConnected()) {
            requestNetCallBack.success(socket);
        }
        return false;
    }

    @Override
    public void run() {
        if (startStop) {
            isConnect = false;
            isConnect = startConnect();
        } else {
            isConnect = false;
            stopConnect();
        }

    }

    /**
     * success receives the connected Socket as its Object argument, and fail receives the
     * exception text.
     */
    public interface RequestNetCallBack {
        void success(Object result);

        void fail(String errMsg);

        void connectState(boolean state);


    }
}
