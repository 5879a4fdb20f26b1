/*
 * Keeps one TCP socket to a device and the two workers that use it: a WriteThread run on the
 * handler's thread and a ReadThread on its own thread that takes replies. setIpPort, setHandler
 * and setModbusCommand come before run, which connects, or first disconnects and then connects
 * again when startStop is false. Connection and reply results come back as handler messages, which
 * operateHandlerMessage turns into calls on RequestNetCallBack and on the CommandBackOperate
 * carried in each message. The one ModbusCommand is shared by all three objects and holds the
 * queue, the failure count and the decoded values.
 */
package com.sysato.dosingpump.communication;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.sysato.dosingpump.comman.MyHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
 * 主要功能：
 * 	1.连接服务器，并管理连接线程和数据接收线程
 *  2.发送modbus的指令，根据命令判断是否修改数据
 */
public class Communication implements Runnable {
    private static final String TAG = "Rock-WorkActivity";
    private MyHandler handler = null;
    private ModbusCommand command = null;
    private WriteThread writeThread = null;
    private ReadThread readThread = null;
    private Socket socket = null;
    private String IP = null;
    private int PORT = 0;
    /**
     * Reset to 0 on code 10; after code 12 a reconnect happens only while this is below 1.
     */
    private int reconnectTimes = 0;

    public int num;
    public void setNum(int num){
        this.num = num;
    }
    public int getNum(){
        return this.num;
    }
    /**
     * Result of the last startConnect, whether from run or from the code 12 reconnect.
     */
    public boolean isConnect = false;
    /**
     * Chooses run's path: true connects straight away, false closes the current connection first.
     */
    public boolean startStop = false;
    private Activity activity;
    RequestNetCallBack callBack;

    /**
     * success gets the ModbusCommand whose queue finished, connectState the link state, and fail
     * an empty message.
     */
    public interface RequestNetCallBack {

        void success(Object result);

        void fail(String errMsg);

        void connectState(boolean state);
    }

    /**
     * Created on the first getInstance call; operateHandlerMessage posts this instance's writer
     * when it exists.
     */
    private static Communication comm;

    public static Communication getInstance() {
        if (comm == null) {
            comm = new Communication();
        }
        return comm;
    }


    private Communication(MyHandler handler, ModbusCommand command) {
        this.handler = handler;
        socket = new Socket();
        writeThread = new WriteThread(handler, command);
        readThread = new ReadThread(handler, writeThread, command);
    }

    /**
     * Both workers start with no handler or command; setHandler and setModbusCommand later give
     * them the same ones, and startConnect dereferences command when an activity is set.
     */
    public Communication() {
        socket = new Socket();
        writeThread = new WriteThread(null, null);
        readThread = new ReadThread(null, writeThread, null);
    }

    public void setIpPort(String ip, int port) {
        IP = ip;
        PORT = port;

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallBack(RequestNetCallBack callBack) {
        this.callBack = callBack;
    }

    public void setHandler(MyHandler handler) {
        this.handler = handler;
        writeThread.setHandler(handler);
        readThread.setHandler(handler);
    }


    public void setModbusCommand(ModbusCommand command) {
        this.command = command;
        writeThread.setModbusCommand(command);
        readThread.setModbusCommand(command);
    }

    /**
     * Runs writeThread once on the handler's thread; without a handler it does nothing.
     */
    public void startWrite() {
        if (handler != null) {
            handler.post(writeThread);
        }

    }

    /**
     * Returns false only when connect throws; otherwise it returns true after handing the socket
     * to both workers and starting a new reader thread.
     */
    public boolean startConnect() {
        try {
            // A closed Socket cannot connect again, so a new one replaces it.
            if (socket.isClosed()) {
                socket = new Socket();
            }
            InetSocketAddress socketAddress = new InetSocketAddress(IP, PORT);
            Log.i(TAG, "ip:" + IP + "  port:" + PORT);
            socket.connect(socketAddress, 3 * 1000);
        } catch (IOException e) {

            Log.i(TAG, "connect IOException" + e);
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(11);
            }
            // Socket.connect closes the socket when it fails, so a fresh one is kept for the next
            // attempt.
            socket = new Socket();

            return false;
        }
        if (socket.isConnected()) {
            if (handler != null) {
                handler.sendEmptyMessage(10);
            }
            Log.i(TAG, "net is connect,--" + IP);

            // With an activity set, one command is queued as soon as the link is up. The activity
            // must implement CommandBackOperate, and closeAfterReply makes ReadThread close the
            // socket once that reply is handled.
            if (socket.isConnected() && activity!=null) {
                command.canWrite = true;
                Log.i("ROCK", "执行只读");
                // Four numbers joined by spaces, in the text form that addCommand takes.
                String startCmd = String.format("%d %d %d %d", 1, 4, 0x1d, 7);
                command.addCommand(startCmd);
                command.operate = (CommandBackOperate) activity;
                command.closeAfterReply = true;
                startWrite();
            }

        } else {
            Log.i(TAG, "net is not connect");
            if (callBack != null) {
                callBack.connectState(false);
            }

        }

        // Stamps the reader with the connect time in milliseconds; ReadThread prints it in its
        // logs.
        readThread.id = System.currentTimeMillis() + "";
        writeThread.setSocket(socket);
        readThread.setSocket(socket);
        // A new thread is started each time; the previous reader leaves its loop once its socket
        // is closed or stopRead is called.
        new Thread(readThread).start();
        return true;
    }

    /**
     * Like getSocket and getOutputStream, this returns null unless the socket reports connected.
     */
    public InputStream getInputStream() {
        InputStream in = null;
        if (socket != null && socket.isConnected()) {
            try {
                in = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                in = null;
            }
        }
        return in;
    }

    public Socket getSocket(){
        Socket sk = null;
        if (socket != null && socket.isConnected()) {
            try {
                sk = socket;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sk;
    }

    public OutputStream getOutputStream() {
        OutputStream out = null;
        if (socket != null && socket.isConnected()) {
            try {
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                out = null;
            }
        }
        return out;
    }

    /**
     * Stops the reader before closing the socket, so its loop ends without reporting code 12.
     */
    public void stopConnect() {
        readThread.stopRead();
        writeThread.stopWrite();

        try {
            if (socket != null && socket.isConnected()) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (startStop) {
            isConnect = false;
            isConnect = startConnect();
        } else {
            isConnect = false;
            stopConnect();
            isConnect = startConnect();
        }

    }

    public WriteThread getWriteThread() {
        return writeThread;
    }

    /**
     * Dispatches on what: codes 0 and 6 come from ReadThread, 10 and 11 from startConnect, 12 from
     * ReadThread at end of stream, and other codes are ReadThread's error types at the failure
     * limit.
     */
    public void operateHandlerMessage(Context mContext, MyHandler handler, Message msg) {
        if (msg.what == 0) {
            Log.i("rock", "rock" + "-msg:" + msg+","+command.getIp());
            // msg.obj is the CommandBackOperate stored in command.operate; success receives the
            // ModbusCommand from the bundle before dataOperate runs.
            if (msg.obj != null) {
                if (callBack != null && activity != null) {
                    if (msg != null && msg.getData() != null) {
                        ModbusCommand commandNew = (ModbusCommand) msg.getData().getSerializable("command");
                        callBack.success(commandNew);
                    }
                }
                ((CommandBackOperate) msg.obj).dataOperate();
            }
            command.canWrite = true;
        } else if (msg.what == 6) {
            //如果命令为空，返回
            if (command == null) {
                return;
            }
            // A code 6 counts as one failed exchange: below the limit writeThread runs again after
            // 30 ms; at the limit the queue is dropped and errorOperate is told.
            command.addCommFaiedTimes();
            //连续失败次数达到上限，停止发送
            if (command.isCommFailed()) {
                command.clearCommFaiedTimes();
                command.clearCommand();
                if (msg.obj != null) {
                    ((CommandBackOperate) msg.obj).errorOperate(msg.what);
                }
                if (callBack != null) {
                    callBack.connectState(false);
                }
                command.canWrite = true;
            } else {
                if (comm != null) {
                    // Uses the writer of the getInstance object when one exists, otherwise this
                    // object's own writer.
                    handler.postDelayed(comm.getWriteThread(), 30);
                } else {
                    handler.postDelayed(getWriteThread(), 30);
                }

            }
        } else if (msg.what == 10) {
            reconnectTimes = 0;
            if (callBack != null) {
                callBack.connectState(true);
            }
        } else if (msg.what == 11) {
            if (callBack != null) {
                callBack.connectState(false);
                callBack.fail("");
            }

        } else if (msg.what == 12) {
            if (callBack != null) {
                callBack.connectState(false);
                callBack.fail("");
            }
            // stopConnect and startConnect do blocking socket work, up to 3 seconds for the
            // connect, so they run on a new thread rather than the handler's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    stopConnect();
                    Log.i(TAG, "stop connect");
                    if (reconnectTimes < 1) {
                        Log.i(TAG, "start reconnect");
                        isConnect = startConnect();
                    }
                }
            }).start();
        } else if (msg.what == 1) {

        } else {
            // Any other code, such as error type 2, empties the queue, reports the code through
            // errorOperate and closes the socket; the reader's next read then fails and its loop
            // ends.
            command.cmdList.clear();
            ((CommandBackOperate) msg.obj).errorOperate(msg.what);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            command.canWrite = true;
        }


    }
}
