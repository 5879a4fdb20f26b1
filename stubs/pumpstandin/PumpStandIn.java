/*
 * Stand-in for the dosing pump's Wi-Fi module (a device): not a rebuild of it, only enough for the
 * app's code to run on this machine. It serves Modbus RTU frames over TCP (slave 1, coils at
 * 0x1001, discrete inputs at 0x2001, holding registers at 0x3001, input registers at 0x4001) from
 * one shared register image, the boot loader's text commands and XMODEM transfers on the same port
 * (a connection whose first byte is '#'), and a SmartLink answer over UDP ("SMARTLINK\n<ssid>\n
 * <password>" -> "<mac>,<ip>"). Plain Java, loopback by default.
 */
package pumpstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PumpStandIn {
    public static final int COIL_BASE = 0x1001, DISC_BASE = 0x2001, HOLD_BASE = 0x3001, INPUT_BASE = 0x4001;
    static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, PAD = 0x1A;
    static final int REPLY_DELAY_MS = 40;

    private final int[] coils = new int[64];
    private final int[] discrete = new int[20];
    private final int[] holding = new int[400];
    private final int[] input = new int[36];
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private final List<String> bootLog = new CopyOnWriteArrayList<>();
    private final Set<Socket> clients = new HashSet<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private DatagramSocket udp;
    private volatile boolean running;
    private volatile byte[] storedImage = new byte[0];
    private volatile String mac = "ACCF23000001";
    private volatile String ssid, password;
    private volatile int nakBlock, badBlock;
    private volatile int flashFault = -1;
    private volatile String resetOn;

    public PumpStandIn() {
        input[0] = 752;
        for (int h = 0; h < 24; h++) {
            input[4 + h] = 720 + (h % 6) * 10;
        }
        input[29] = 0x110E;
        input[30] = 40713;
        input[33] = 1;
        input[34] = 12345;
        setModel("B6");
        for (int p = 0; p < 4; p++) {
            holding[2 + p] = 1;
            holding[10 + p] = 0x7F;
            holding[19 + 2 * p] = 0x42C8; // 100.0f, low word 0
            holding[32 + p] = 4;
            holding[64 + p] = 10000;
            holding[70 + p] = 8000;
            holding[80 + p] = 1;
            holding[106 + p] = 5;
            holding[148 + p] = 0x0200;
            holding[165 + 2 * p] = 0x0800;
            holding[166 + 2 * p] = 0x133B;
            holding[175 + 48 * p] = 0x0800;
            holding[176 + 48 * p] = 0x1400;
            holding[199 + 48 * p] = 10;
            holding[200 + 48 * p] = 10;
            coils[28 + p] = 1;
        }
        for (int i = 114; i <= 125; i++) {
            holding[i] = 10000;
        }
        holding[131] = 500;
        holding[146] = 650;
        holding[147] = 850;
        Calendar c = Calendar.getInstance();
        int[] now = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.DAY_OF_WEEK) - 1};
        System.arraycopy(now, 0, holding, 152, 7);
        holding[161] = 6;
        holding[162] = 0x3334;
        holding[163] = 0x3536;
        holding[164] = 0x3738;
        coils[46] = 1;
    }

    /** Starts a stand-in with the default image on host:port (TCP) and host:udpPort (UDP). Port 0 picks a free one. */
    public static PumpStandIn start(String host, int port, int udpPort) throws IOException {
        PumpStandIn p = new PumpStandIn();
        p.listen(host, port, udpPort);
        return p;
    }

    public void listen(String host, int port, int udpPort) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, port));
        udp = new DatagramSocket(new InetSocketAddress(addr, udpPort));
        running = true;
        daemon(this::acceptLoop, "pump-accept");
        daemon(this::udpLoop, "pump-smartlink");
    }

    /** Closes the server sockets and every connection, then joins the threads. */
    public void stop() {
        running = false;
        closeQuietly(server);
        if (udp != null) {
            udp.close();
        }
        synchronized (clients) {
            for (Socket s : clients) {
                closeQuietly(s);
            }
            clients.clear();
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public String getHost() { return server.getInetAddress().getHostAddress(); }
    public int getPort() { return server.getLocalPort(); }

    public synchronized void setCoil(int i, int v) { coils[i] = v != 0 ? 1 : 0; }
    public synchronized void setDiscrete(int i, int v) { discrete[i] = v != 0 ? 1 : 0; }
    public synchronized void setHolding(int i, int v) { holding[i] = v & 0xFFFF; }
    public synchronized void setInput(int i, int v) { input[i] = v & 0xFFFF; }
    public synchronized int getCoil(int i) { return coils[i]; }
    public synchronized int getHolding(int i) { return holding[i]; }

    /** Model code "B6" (X4), "B7" (X4 Plus), "B8" (F4) or "B9" (F4 Plus), kept in input register 35. */
    public synchronized void setModel(String model) {
        input[35] = ((model.charAt(0) & 0xFF) << 8) | (model.charAt(1) & 0xFF);
    }

    /** Every CRC-valid Modbus request, as "fc index count" (index = wire address - base; count 1 for FC5/FC6). */
    public List<String> getRequestLog() { return new ArrayList<>(requestLog); }
    public void clearRequestLog() { requestLog.clear(); }
    /** Boot-loader commands received, without the '#', e.g. "", "I1000,3d0", "S1000,1400". */
    public List<String> getBootLog() { return new ArrayList<>(bootLog); }
    /** The image kept from the last XMODEM upload (the first n bytes, n from S1000,n). */
    public byte[] getStoredImage() { return storedImage.clone(); }
    public String getSsid() { return ssid; }
    public String getPassword() { return password; }
    /** A fault for tests, once each: upload block nak is NAKed, read-back block bad first goes out with a bad CRC (0: none). */
    public void setXmodemFaults(int nak, int bad) { nakBlock = nak; badBlock = bad; }
    /** A fault for tests: the stored image keeps byte at flipped, as a bad flash would (-1: none). */
    public void setFlashFault(int at) { flashFault = at; }
    /** A fault for tests, once: the boot loader resets the link on the first command that starts with cmd (null: none). */
    public void setResetOn(String cmd) { resetOn = cmd; }

    // ---------------------------------------------------------------- connections

    private void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                synchronized (clients) {
                    if (!running) {
                        closeQuietly(s);
                        break;
                    }
                    clients.add(s);
                }
                daemon(() -> serve(s), "pump-conn");
            } catch (IOException e) {
                if (running) {
                    System.err.println("pump stand-in: accept: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try {
            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first = in.read();
            if (first == '#') {
                bootLoader(s, in, out);
            } else if (first >= 0) {
                in.unread(first);
                modbus(new DataInputStream(in), out);
            }
        } catch (IOException e) {
            // EOF or closed by stop(): just close this side
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
            closeQuietly(s);
            threads.remove(Thread.currentThread());
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- Modbus RTU

    static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Writes the CRC into the last two bytes, low byte first. */
    static byte[] withCrc(byte[] f) {
        int crc = crc16(f, f.length - 2);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    private void modbus(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] head = new byte[7];
            in.readFully(head, 0, 6);
            int fc = head[1] & 0xFF;
            int len;
            if (fc >= 1 && fc <= 6) {
                len = 8;
            } else if (fc == 15) {
                head[6] = in.readByte();
                len = 9 + (head[6] & 0xFF);
            } else if (fc == 16) {
                // The byte count at f[6] is never checked against the quantity, so quantity 2
                // reads four data bytes whatever the count says; a standard slave answers a
                // mismatched count with exception 03.
                len = 9 + 2 * (((head[4] & 0xFF) << 8) | (head[5] & 0xFF)); // not from the byte count
            } else {
                // An unknown function code gets no reply. The bytes that have already arrived are
                // dropped, and any later bytes are read as the start of a new frame. A standard
                // Modbus slave answers such a request with exception 01 (illegal function).
                in.skipBytes(in.available()); // unknown frame: drop what has arrived
                continue;
            }
            byte[] f = Arrays.copyOf(head, len);
            int have = fc == 15 ? 7 : 6;
            in.readFully(f, have, len - have);
            int crc = crc16(f, len - 2);
            if ((f[len - 2] & 0xFF) != (crc & 0xFF) || (f[len - 1] & 0xFF) != (crc >> 8)) {
                continue; // bad CRC: no reply
            }
            byte[] reply = answer(f);
            try {
                Thread.sleep(REPLY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(reply);
            out.flush();
        }
    }

    /**
     * The slave address in f[0] is never checked. A frame for any unit, including broadcast
     * address 0, is answered with that address echoed, whereas a standard slave ignores other
     * units and never replies to a broadcast.
     */
    private byte[] answer(byte[] f) {
        int fc = f[1] & 0xFF;
        int addr = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        int val = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
        int[] area;
        int base;
        if (fc == 1 || fc == 5 || fc == 15) {
            area = coils;
            base = COIL_BASE;
        } else if (fc == 2) {
            area = discrete;
            base = DISC_BASE;
        } else if (fc == 4) {
            area = input;
            base = INPUT_BASE;
        } else {
            area = holding;
            base = HOLD_BASE;
        }
        int i = addr - base;
        int q = fc == 5 || fc == 6 ? 1 : val;
        requestLog.add(fc + " " + i + " " + q);
        // Only the bounds of the register image are checked. Input has 36 entries, so reading 40
        // input registers from 0x4001 gives i 0 and q 40, and the reply is exception 02. Standard
        // Modbus also caps one read at 2000 bits or 125 registers and answers a quantity of 0, or
        // one above the cap, with exception 03, not 02.
        if (i < 0 || q < 1 || i + q > area.length) {
            return withCrc(new byte[] {f[0], (byte) (fc | 0x80), 0x02, 0, 0});
        }
        byte[] r;
        synchronized (this) {
            if (fc == 1 || fc == 2) {
                int n = (q + 7) / 8;
                r = new byte[5 + n];
                r[2] = (byte) n;
                for (int k = 0; k < q; k++) {
                    if (area[i + k] != 0) {
                        r[3 + k / 8] |= (byte) (1 << (k % 8));
                    }
                }
            } else if (fc == 3 || fc == 4) {
                r = new byte[5 + 2 * q];
                r[2] = (byte) (2 * q);
                for (int k = 0; k < q; k++) {
                    r[3 + 2 * k] = (byte) (area[i + k] >> 8);
                    r[4 + 2 * k] = (byte) area[i + k];
                }
            } else {
                if (fc == 5) {
                    // Any value other than 0xFF00 clears the coil, whereas standard Modbus accepts
                    // only 0xFF00 or 0x0000 for a single-coil write and answers any other value
                    // with exception 03.
                    area[i] = val == 0xFF00 ? 1 : 0;
                } else if (fc == 6) {
                    area[i] = val;
                } else if (fc == 15) {
                    int bc = f[6] & 0xFF;
                    for (int k = 0; k < q; k++) {
                        // Bits beyond the frame's byte count are written as 0, so quantity 10 with
                        // byte count 1 clears coils 8 and 9; a standard slave rejects a byte count
                        // other than ceil(q/8) with exception 03.
                        area[i + k] = k / 8 < bc ? (f[7 + k / 8] >> (k % 8)) & 1 : 0;
                    }
                } else {
                    for (int k = 0; k < q; k++) {
                        area[i + k] = ((f[7 + 2 * k] & 0xFF) << 8) | (f[8 + 2 * k] & 0xFF);
                    }
                }
                r = Arrays.copyOf(f, 8); // standard echo: slave, fc, address, value/quantity
            }
        }
        r[0] = f[0];
        r[1] = (byte) fc;
        return withCrc(r);
    }

    // ---------------------------------------------------------------- boot loader (text + XMODEM)

    private void bootLoader(Socket s, InputStream in, OutputStream out) throws IOException {
        StringBuilder cmd = new StringBuilder();
        String last = null;
        int b = '#'; // the first byte, already read
        while (true) {
            if (b != '#') {
                if (b >= 0x20 && b < 0x7F) {
                    cmd.append((char) b);
                }
            } else {
                String c = cmd.toString().trim();
                cmd.setLength(0);
                bootLog.add(c);
                boolean repeatedGo = c.startsWith("G") && last != null && last.startsWith("G");
                last = c;
                if (resetOn != null && c.startsWith(resetOn)) {
                    resetOn = null;
                    s.setSoLinger(true, 0); // closes with a reset, as a dropped link does
                    s.close();
                    return;
                }
                if (c.isEmpty() || c.startsWith("I") || (c.startsWith("G") && !repeatedGo)) {
                    send(out, 0x80);
                } else if (c.startsWith("S") && size(c) >= 0) {
                    int n = size(c);
                    send(out, 'C');
                    byte[] got = xmodemReceive(s, in, out);
                    if (got != null) {
                        byte[] img = Arrays.copyOf(got, Math.min(n, got.length));
                        if (flashFault >= 0 && flashFault < img.length) {
                            img[flashFault] ^= 1;
                        }
                        storedImage = img;
                    }
                } else if (c.startsWith("R") && size(c) >= 0) {
                    send(out, 0x80);
                    byte[] img = storedImage;
                    xmodemSend(s, in, out, Arrays.copyOf(img, Math.min(size(c), img.length)));
                }
            }
            b = in.read();
            if (b < 0) {
                return;
            }
        }
    }

    /** The hex size after the comma of "S1000,1400" / "R1000,1400", or -1. */
    private static int size(String c) {
        try {
            return Integer.parseInt(c.substring(c.indexOf(',') + 1).trim(), 16);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static void send(OutputStream out, int b) throws IOException {
        out.write(b);
        out.flush();
    }

    /** Next byte, -2 on a read timeout; EOF throws. */
    private static int readTimed(InputStream in) throws IOException {
        try {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        } catch (SocketTimeoutException e) {
            return -2;
        }
    }

    static int crcXmodem(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** XMODEM-CRC receiver ('C' already sent once). Returns the data, or null if the transfer failed. */
    private byte[] xmodemReceive(Socket s, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int expected = 1, tries = 0;
        boolean started = false;
        s.setSoTimeout(1000);
        try {
            while (true) {
                int b = readTimed(in);
                if (b == -2) {
                    if (++tries >= 10) {
                        return null;
                    }
                    // Timeouts before the first block keep sending 'C', never NAK, and blocks are
                    // checked by CRC only, so a sender that supports only checksum blocks is never
                    // served. A standard XMODEM-CRC receiver falls back to NAK and checksum blocks
                    // after a few unanswered 'C's.
                    send(out, started ? NAK : 'C');
                    continue;
                }
                if (b == EOT) {
                    send(out, ACK);
                    return data.toByteArray();
                }
                if (b == CAN) {
                    return null;
                }
                if (b != SOH && b != STX) {
                    continue;
                }
                started = true;
                tries = 0;
                int size = b == SOH ? 128 : 1024;
                byte[] blk = new byte[size + 4]; // number, complement, data, CRC high, CRC low
                int got = 0;
                while (got < blk.length) {
                    int c = readTimed(in);
                    if (c == -2) {
                        break;
                    }
                    blk[got++] = (byte) c;
                }
                int num = blk[0] & 0xFF;
                boolean ok = got == blk.length && (num ^ (blk[1] & 0xFF)) == 0xFF
                        && crcXmodem(blk, 2, size) == (((blk[size + 2] & 0xFF) << 8) | (blk[size + 3] & 0xFF));
                if (ok && num == nakBlock) {
                    nakBlock = 0;
                    send(out, NAK);
                } else if (ok && num == (expected & 0xFF)) {
                    data.write(blk, 2, size);
                    expected++;
                    send(out, ACK);
                } else if (ok && num == ((expected - 1) & 0xFF)) {
                    send(out, ACK); // repeated block
                } else {
                    send(out, NAK);
                }
            }
        } finally {
            s.setSoTimeout(0);
        }
    }

    /** XMODEM sender: waits for 'C' (CRC) or NAK (checksum), sends 128-byte blocks, then EOT. */
    private void xmodemSend(Socket s, InputStream in, OutputStream out, byte[] img) throws IOException {
        s.setSoTimeout(1000);
        try {
            boolean crc;
            int waits = 0;
            while (true) {
                int b = readTimed(in);
                if (b == 'C' || b == NAK) {
                    crc = b == 'C';
                    break;
                }
                if (b == CAN || (b == -2 && ++waits >= 60)) {
                    return;
                }
            }
            for (int k = 0; k * 128 < img.length; k++) {
                byte[] f = new byte[crc ? 133 : 132];
                Arrays.fill(f, 3, 131, (byte) PAD);
                f[0] = SOH;
                f[1] = (byte) (k + 1);
                f[2] = (byte) ~(k + 1);
                System.arraycopy(img, k * 128, f, 3, Math.min(128, img.length - k * 128));
                if (crc) {
                    int c = crcXmodem(f, 3, 128);
                    f[131] = (byte) (c >> 8);
                    f[132] = (byte) c;
                } else {
                    int sum = 0;
                    for (int i = 3; i < 131; i++) {
                        sum += f[i] & 0xFF;
                    }
                    f[131] = (byte) sum;
                }
                if (k + 1 == badBlock) {
                    badBlock = 0;
                    byte[] bad = f.clone();
                    bad[3] ^= 1;
                    out.write(bad);
                    readTimed(in); // the receiver's NAK; then the good copy goes out
                }
                if (!sendUntilAck(in, out, f)) {
                    return;
                }
            }
            sendUntilAck(in, out, new byte[] {EOT});
        } finally {
            s.setSoTimeout(0);
        }
    }

    private static boolean sendUntilAck(InputStream in, OutputStream out, byte[] f) throws IOException {
        for (int tries = 0; tries < 10; tries++) {
            out.write(f);
            out.flush();
            while (true) {
                int b = readTimed(in);
                if (b == ACK) {
                    return true;
                }
                if (b == CAN) {
                    return false;
                }
                if (b == NAK || b == -2) {
                    break; // resend
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- SmartLink

    private void udpLoop() {
        byte[] buf = new byte[1024];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String[] parts = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", 3);
                if (parts.length == 3 && parts[0].equals("SMARTLINK")) {
                    ssid = parts[1];
                    password = parts[2];
                    byte[] a = (mac + "," + udp.getLocalAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running) {
                    System.err.println("pump stand-in: udp: " + e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- command line

    /** Options: --host 127.0.0.1, --port 8899, --udp-port 48899, --model B6|B7|B8|B9. Runs until stdin closes. */
    public static void main(String[] args) throws IOException {
        String host = "127.0.0.1", model = "B6";
        int port = 8899, udpPort = 48899;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--udp-port": udpPort = Integer.parseInt(args[i + 1]); break;
                case "--model": model = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PumpStandIn p = new PumpStandIn();
        p.setModel(model);
        p.listen(host, port, udpPort);
        System.out.println("pump stand-in listening on " + p.getHost() + ":" + p.getPort());
        System.out.flush();
        while (System.in.read() >= 0) {
            // run until stdin closes
        }
        p.stop();
    }
}
