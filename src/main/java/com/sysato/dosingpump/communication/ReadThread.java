/*
 * Reads Modbus replies from the socket in a loop on its own thread, checks each reply's CRC and
 * exception code, and decodes good data into the shared ModbusCommand's value arrays. It takes
 * writeThread's raddr, rcount and funcCode as a description of the request, so each reply must
 * answer the last request sent. After a good reply the first queued command is removed. Then
 * writeThread is posted after 30 ms for the next command, or code 0 reports that the queue is
 * empty. Bad replies are retried until the failure limit and then reported with their error type;
 * setSocket must come before run, and end of stream sends code 12.
 */
package com.sysato.dosingpump.communication;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MyApplication;
import com.sysato.dosingpump.comman.MyHandler;

import java.io.InputStream;
import java.net.Socket;

public class ReadThread implements Runnable {
    private static final String TAG = "WorkActivity";


    private MyHandler handler = null;
    private Socket socket = null;
    private WriteThread writeThread = null;
    private InputStream in = null;
    /**
     * Holds the latest reply; modbusDecode reads it, with the data starting at byte 3.
     */
    private byte[] buffer = null;
    private ModbusCommand command = null;
    /**
     * Connect time stamped by Communication, used only in log lines.
     */
    public String id;

    /**
     * Keeps the read loop going; cleared by stopRead, at end of stream and when run leaves.
     */
    private boolean state;

    /**
     * When true, the first 49 bytes of each function 3 reply are logged.
     */
    boolean logHoldReplies = true;
    /**
     * Counts CRC failures modulo 2 and picks the retry: 0 resends after 150 ms, 1 waits for the
     * code 6 timeout.
     */
    int flagCount;


    public ReadThread(MyHandler handler, WriteThread writeThread, ModbusCommand command) {
        this.handler = handler;
        this.socket = socket;
        this.writeThread = writeThread;
        // A reply is read whole (see run), up to the 256 bytes of the longest Modbus RTU frame.
        this.buffer = new byte[256];
        this.command = command;

    }

    /**
     * Caches the socket's input stream, which run reads from. Call this before run: with no stream
     * the first read throws and run ends.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
        if (socket != null) {
            try {
                in = socket.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setHandler(MyHandler handler) {

        this.handler = handler;
    }

    public void setModbusCommand(ModbusCommand command) {
        this.command = command;
    }

    @Override
    public void run() {

        byte[] dat;
        Message msg;
        int ret;
        state = true;

        try {
            while (state) {
                dat = new byte[256];
                Thread.sleep(10);
                // Blocks until bytes arrive; returns -1 at end of stream or after stopRead shuts
                // the input down.
                ret = in.read(dat);
                // A reply that arrives in several TCP segments is read on until the length that its
                // header gives is complete.
                while (ret > 2 && ret < replyLength(dat)) {
                    // Example: a function 3 reply carrying 4 data bytes needs 5 + 4 = 9 bytes; if
                    // the first read returned 5, this reads the other 4.
                    int n = in.read(dat, ret, replyLength(dat) - ret);
                    if (n < 0) {
                        break;
                    }
                    ret += n;
                }

                byte[] readBt = dat;
                String readText = "";
                for (int j = 0; j < readBt.length; j++) {
                    readText += " " + readBt[j];
                }
                Log.i("rock", "读到的字节：" + readText + "-ret:" + ret);

                // dat is a new array on each pass, so buffer never holds bytes from an earlier
                // reply.
                buffer = dat;
                int errType = 0;
                // Any arrival cancels a pending code 6 timeout.
                handler.removeMessages(6);


                if (ret > 0) {
                    Log.i("rock", "writeThread.raddr:" + writeThread.raddr + ",writeThread.rcount:" + writeThread.rcount+"-ret:"+ret);
                    // Computes the CRC over all but the last two bytes into ModbusCommand.CRC16L
                    // and CRC16H, which must equal the frame's last two bytes.
                    ModbusCommand.Funct_CRC16(buffer, ret - 2);
                    //校准值错误
                    if ((ret > 1 && buffer[ret - 2] != ModbusCommand.CRC16L) || buffer[ret - 1] != ModbusCommand.CRC16H) {
                        errType = 1;//2.重新发送最后一个数据包
                        // One failure moves flagCount from 0 to 1 and the next moves it back to 0,
                        // so retries alternate between the timeout and a resend.
                        flagCount++;
                        if (flagCount >= 2) {
                            flagCount = 0;
                        }
                        //获取到01数据包，说明知道了地址，
                        //判断是接下来给24还是接下来重发01
                        if (buffer[0] == 0x01) {
                            // A frame whose first byte is 1 always takes the timeout path.
                            flagCount = 1;
                        }
                        Log.i("rock", "校准异常");

                    }
                    //功能码校准值错误
                    else if (ret == 1 || buffer[1] == (byte) (writeThread.funcCode + 0x80)) {
                        // A function code with its high bit set is the Modbus exception reply to
                        // the request just sent; ret of 1 is a one-byte read.
                        errType = 2;
                        Log.i("rock", "接收错误");
                    }

                    if (errType == 0) {
                        if (buffer[1] == 0x03 && logHoldReplies == true) {
                            Log.i("ROCK", "buffer.toString():" + buffer.toString());
                            String replyText = "";
                            for (int n = 0; n < 49; n++) {
                                replyText = replyText + buffer[n] + " ";
                            }
                            Log.i("ROCK","XXXX-"+ replyText);
                        }

                        // raddr and rcount are the start address and item count of the request
                        // this reply answers.
                        modbusDecode(writeThread.raddr, writeThread.rcount);

                        // The answered command leaves the queue and the failure count starts over.
                        if (!command.isEmpty()) {
                            command.removeFirst();
                        }

                        command.clearCommFaiedTimes();
                        Log.i("ROCK", "readThread_id:" + id);
                        // Code 0 carries command.operate as its object and the whole ModbusCommand
                        // in the bundle under the key "command".
                        if (command.isEmpty()) {
                            msg = handler.obtainMessage();
                            msg.obj = command.operate;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("command", command);
                            msg.setData(bundle);
                            msg.what = 0;
                            handler.sendMessage(msg);

                            Log.i("ROCK", "command为空");
                        }
                        else if (dat[0] == 1 && (dat[1] == 1 || dat[1] == 3 || dat[1] == 5 || dat[1] == 15 || dat[1] == 2 || dat[1] == 4 || dat[1] == 6 || dat[1] == 16)) {

                            // More commands remain, and the reply is from address 1 with one of
                            // the eight standard read or write codes, so the next command goes out
                            // after 30 ms. Any other frame schedules nothing.
                            handler.postDelayed(writeThread, 30);
                        }
                    } else {
                        // Each bad reply adds one failure; at the limit the queue is cleared and
                        // the error type is sent as the message code.
                        command.addCommFaiedTimes();
                        //连续失败次数达到上限，停止发送
                        if (command.isCommFailed()) {
                            Log.i("rock", "达到失败次数则停止发送:");
                            command.clearCommFaiedTimes();
                            command.clearCommand();
                            msg = handler.obtainMessage();
                            msg.obj = command.operate;
                            msg.what = errType;
                            handler.sendMessage(msg);
                            // This thread has no looper: the toast is shown from the handler's.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.read_data_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            if (errType == 1) {
                                //读不到值
                                Log.i("rock", "flagCount:" + flagCount);
                                if (flagCount == 0) {
                                    Log.i("rock", "postDelayed");
                                    // A resend after 150 ms; the failure stays counted, so CRC
                                    // failures alone reach the limit.
                                    handler.postDelayed(writeThread, 150);
                                } else {
                                    // No resend is scheduled: the reply timeout cancelled above is
                                    // armed again, so the request is resent and counted.
                                    handler.sendMessageDelayed(handler.obtainMessage(6, command.operate), 3000);
                                }

                            } else {
                                // An exception reply is resent after 150 ms.
                                handler.postDelayed(writeThread, 150);
                            }

                        }

                    }
                    // Communication.startConnect sets this for its first command, so the socket is
                    // closed after that one reply. The next read then throws, and the loop ends
                    // through the catch without sending code 12.
                    if (command.closeAfterReply) {
                        command.closeAfterReply = false;
                        Log.i("rock", command.getIp() + "停止读1");
                        socket.close();
                    }

                }
                //返回-1，此时去断开线程
                else {
                    // Only the first end of stream sends code 12, which makes Communication
                    // reconnect; if stopRead already cleared state, nothing is sent.
                    if (state) {
                        state = false;
                        msg = handler.obtainMessage();
                        msg.obj = command.operate;
                        msg.what = 12;
                        handler.sendMessage(msg);
                    }
                    return;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            state = false;
        }
    }

    /**
     * The whole reply's length from its header: address, function code, byte count, data and CRC
     * for reads (codes 1 to 4), 5 bytes for an exception reply, 8 for the echo of a write.
     */
    static int replyLength(byte[] dat) {
        // Examples: function 3 with byte count 4 gives 9, 0x83 gives 5, and function 6 gives 8.
        if ((dat[1] & 0x80) != 0) {
            return 5;
        }
        return dat[1] >= 1 && dat[1] <= 4 ? 5 + (dat[2] & 0xFF) : 8;
    }

    /**
     * Stores the reply in buffer into the array for its function code, starting at index addr for
     * num items. Codes 1 and 2 are bit-packed, and codes 3 and 4 are 16-bit registers.
     */
    void modbusDecode(int addr, int num) {
        int index = 0;
        byte val = 0;
        int i;
        // 当前读取的位数据字节在缓冲区中的位置
        int pos = 3;
        if (buffer[1] == 2) {
            // Bits are taken least significant first: with num 3 and byte 0x05, addr gets 1,
            // addr+1 gets 0 and addr+2 gets 1; after 8 bits the next byte is read.
            val = (byte) (buffer[pos] & 0xFF);
            for (i = 0; i < num; i++) {
                // Stops at the end of valueDisc instead of writing past it.
                if (command.valueDisc.length <= addr + i) {
                    return;
                }
                if (((0x01 << index) & val) > 0) {
                    command.valueDisc[addr + i] = 1;
                } else {
                    command.valueDisc[addr + i] = 0;

                }
                index++;
                if (index == 8) {
                    pos++;
                    val = (byte) (buffer[pos] & 0xFF);
                    index = 0;
                }

            }
        } else if (buffer[1] == 1) {
            val = (byte) (buffer[pos] & 0xFF);
            for (i = 0; i < num; i++) {
                if (((0x01 << index) & val) > 0) {
                    command.valueCoil[addr + i] = 1;
                } else {
                    command.valueCoil[addr + i] = 0;

                }
                index++;
                if (index == 8) {
                    pos++;
                    val = (byte) (buffer[pos] & 0xFF);
                    index = 0;
                }
            }
        } else if (buffer[1] == 4) {

            int j;

            index = 0;
            int byteCount = num * 2;
            Log.i("ROCK", "这里的count:" + byteCount);
            for (j = 0; j < byteCount; j += 2) {
                Log.i("ROCK","address + index:"+(addr + index)+"VALUE:"+(((buffer[j + 3] & 0xFF) << 8) + (buffer[j + 4] & 0xFF)));
                Log.i("ROCK",buffer[j + 3]+","+buffer[j + 4]);
                // Each register is two bytes, high byte first, masked so a negative byte adds no
                // sign bits: bytes 0x01 0x2C give 300.
                command.valueInput[addr + index] = ((buffer[j + 3] & 0xFF) << 8) + (buffer[j + 4] & 0xFF);
                index++;
            }
        } else if (buffer[1] == 3) {

            int j;

            index = 0;
            int byteCount = num * 2;
            for (j = 0; j < byteCount; j += 2) {
                // Same layout as function 4, stored into valueHold.
                command.valueHold[addr + index] = ((buffer[j + 3] & 0xFF) << 8) + (buffer[j + 4] & 0xFF);
                index++;
            }
        }

    }



    /**
     * state is cleared before the input is shut down, so the loop that wakes from read exits
     * without sending code 12.
     */
    public void stopRead() {
        state = false;
        try {
            if (in != null) {
                socket.shutdownInput();
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
