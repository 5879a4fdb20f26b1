// Stand-in for the HiFlying SmartLink library (com.hiflying.smartlink.v3.SnifferSmartLinker): not served by any registry here; members the app calls only.
// Provisioning a device over the air is not rebuilt: start() hands the SSID and password to the pump stand-in as the UDP
// datagram "SMARTLINK\n<ssid>\n<password>" (to system properties smartlink.host, default 127.0.0.1, and smartlink.port,
// default 48899), resent every second, and reports the "<mac>,<ip>" it answers: onLinked then onCompleted. With no
// answer within smartlink.timeout.ms (default 60000) it reports onTimeOut; stop() ends an attempt, and its callbacks, at once.
// Nothing is answered by this class itself.
package com.hiflying.smartlink.v3;

import android.content.Context;
import android.util.Log;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class SnifferSmartLinker {
    private static final String TAG = "SnifferSmartLinker";
    private static final long RESEND_MS = 1000;
    private static SnifferSmartLinker sInstance;
    private volatile OnSmartLinkListener mListener;
    private Attempt mAttempt;

    private SnifferSmartLinker() {
    }

    public static synchronized SnifferSmartLinker getInstence() {
        if (sInstance == null) {
            sInstance = new SnifferSmartLinker();
        }
        return sInstance;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        mListener = listener;
    }

    /** Ends any attempt under way and starts a new one; a bad setting or socket failure is thrown here. */
    public synchronized void start(Context context, String password, String ssid) throws Exception {
        stop();
        InetAddress host = InetAddress.getByName(System.getProperty("smartlink.host", "127.0.0.1"));
        int port = Integer.parseInt(System.getProperty("smartlink.port", "48899"));
        long timeout = Long.parseLong(System.getProperty("smartlink.timeout.ms", "60000"));
        byte[] payload = ("SMARTLINK\n" + ssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
        mAttempt = new Attempt(new DatagramSocket(), new DatagramPacket(payload, payload.length, host, port), timeout);
        mAttempt.start();
    }

    /** Ends the attempt under way, if any, without calling the listener. */
    public synchronized void stop() {
        if (mAttempt != null) {
            mAttempt.stopped = true;
            mAttempt.socket.close();
            mAttempt = null;
        }
    }

    private class Attempt extends Thread {
        final DatagramSocket socket;
        final DatagramPacket request;
        final long timeout;
        volatile boolean stopped;

        Attempt(DatagramSocket socket, DatagramPacket request, long timeout) {
            super(TAG);
            setDaemon(true);
            this.socket = socket;
            this.request = request;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            long deadline = System.currentTimeMillis() + timeout;
            long nextSend = 0;
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            try {
                while (!stopped) {
                    long now = System.currentTimeMillis();
                    if (now >= deadline) {
                        report(null);
                        return;
                    }
                    try {
                        if (now >= nextSend) {
                            nextSend = now + RESEND_MS;
                            socket.send(request);
                        }
                        socket.setSoTimeout((int) Math.max(1, Math.min(nextSend, deadline) - now));
                        reply.setLength(512);
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                        if (stopped) {
                            return;
                        }
                        // No answer this round: the attempt goes on until its deadline.
                        Log.e(TAG, "link attempt: " + e.getMessage());
                        Thread.sleep(Math.max(1, Math.min(nextSend, deadline) - System.currentTimeMillis()));
                        continue;
                    }
                    String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim();
                    String[] parts = text.split(",");
                    if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                        report(new SmartLinkedModule(parts[0].trim(), parts[1].trim()));
                        return;
                    }
                    Log.i(TAG, "ignored reply: " + text);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "link attempt interrupted");
            } finally {
                socket.close();
            }
        }

        private void report(SmartLinkedModule module) {
            OnSmartLinkListener listener = mListener;
            if (stopped || listener == null) {
                return;
            }
            if (module != null) {
                listener.onLinked(module);
                // The attempt completes a moment after the link, unless it was stopped meanwhile.
                try {
                    Thread.sleep(RESEND_MS);
                } catch (InterruptedException e) {
                    return;
                }
                listener = mListener;
                if (!stopped && listener != null) {
                    listener.onCompleted();
                }
            } else {
                listener.onTimeOut();
            }
        }
    }
}
