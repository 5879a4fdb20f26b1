package com.sysato.dosingpump.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * XMODEM-CRC sender and receiver over streams the caller owns (they are never closed here).
 * The streams have no read timeout, so waits poll available().
 */
public class Xmodem {
	private static final String TAG = "Xmodem";
	private static final int SOH = 0x01;
	private static final int STX = 0x02;
	private static final int EOT = 0x04;
	private static final int ACK = 0x06;
	private static final int NAK = 0x15;
	private static final int CAN = 0x18;
	private static final int CRC_START = 'C';
	private static final byte PAD = 0x1A;
	private static final int MAX_RETRY = 10;
	private static final int ACK_TIMEOUT = 10000;
	private static final int BYTE_TIMEOUT = 1000;

	private InputStream in;
	private OutputStream out;
	private DataCallBack callBack;

	public interface DataCallBack {
		void process(long sent);

		void readprocess(long received);

		void isStop(int stage);
	}

	public Xmodem(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void setDataCallBack(DataCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Sends data in 128-byte blocks. The receiver's 'C' was already read by the caller, so block
	 * 1 goes out at once. Calls isStop(1) last, only after the EOT is acknowledged.
	 */
	public void send(byte[] data) throws IOException {
		int blocks = (data.length + 127) / 128;
		for (int b = 0; b < blocks; b++) {
			byte[] frame = new byte[133];
			frame[0] = SOH;
			frame[1] = (byte) (b + 1);
			frame[2] = (byte) ~(b + 1);
			Arrays.fill(frame, 3, 131, PAD);
			System.arraycopy(data, b * 128, frame, 3, Math.min(128, data.length - b * 128));
			int crc = crc16(frame, 3, 128);
			frame[131] = (byte) (crc >> 8);
			frame[132] = (byte) crc;
			sendUntilAck(frame);
			if (callBack != null) {
				callBack.process((long) (b + 1) * 128);
			}
		}
		sendUntilAck(new byte[]{EOT});
		if (callBack != null) {
			callBack.isStop(1);
		}
	}

	private void sendUntilAck(byte[] frame) throws IOException {
		for (int tries = 0; tries < MAX_RETRY; tries++) {
			out.write(frame);
			out.flush();
			int c;
			// Anything but ACK, NAK or CAN (e.g. a repeated 'C') is skipped until the timeout.
			do {
				c = readByte(ACK_TIMEOUT);
			} while (c != -1 && c != ACK && c != NAK && c != CAN);
			if (c == ACK) {
				return;
			}
			if (c == CAN) {
				throw new IOException("xmodem cancelled by receiver");
			}
			Log.e(TAG, "resend, reply:" + c);
		}
		throw new IOException("xmodem no ACK after " + MAX_RETRY + " tries");
	}

	/**
	 * Receives into filePath (128-byte SOH or 1024-byte STX blocks). On EOT the file is closed
	 * and then isStop(2) is called.
	 */
	public void receive(String filePath) throws IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		try {
			int c = -1;
			for (int tries = 0; tries < MAX_RETRY && c == -1; tries++) {
				out.write(CRC_START);
				out.flush();
				c = readByte(BYTE_TIMEOUT);
			}
			if (c == -1) {
				throw new IOException("xmodem sender does not answer");
			}
			int expected = 1;
			int errors = 0;
			long received = 0;
			while (true) {
				if (c == EOT) {
					out.write(ACK);
					out.flush();
					fos.flush();
					fos.close();
					if (callBack != null) {
						callBack.isStop(2);
					}
					return;
				}
				if (c == CAN) {
					throw new IOException("xmodem cancelled by sender");
				}
				byte[] block = null;
				if (c == SOH || c == STX) {
					block = readBlock(c == SOH ? 128 : 1024);
				}
				if (block == null) {
					if (++errors > MAX_RETRY) {
						throw new IOException("xmodem too many errors");
					}
					// After a stray header byte, wait for the line to go quiet before the NAK.
					while (c != -1 && c != SOH && c != STX && readByte(BYTE_TIMEOUT) != -1) {
					}
					out.write(NAK);
					out.flush();
				} else {
					int blk = block[0] & 0xFF;
					boolean fresh = blk == (expected & 0xFF);
					// A repeat of the last block (its ACK was lost) is acknowledged, not written.
					if (!fresh && blk != ((expected - 1) & 0xFF)) {
						throw new IOException("xmodem block " + blk + ", expected " + expected);
					}
					if (fresh) {
						fos.write(block, 2, block.length - 4);
						received += block.length - 4;
						expected++;
					}
					errors = 0;
					out.write(ACK);
					out.flush();
					if (fresh && callBack != null) {
						callBack.readprocess(received);
					}
				}
				c = readByte(ACK_TIMEOUT);
			}
		} finally {
			fos.close();
		}
	}

	/**
	 * Reads blk, ~blk, size data bytes and the CRC; returns them, or null when a byte is
	 * missing or a check fails.
	 */
	private byte[] readBlock(int size) throws IOException {
		byte[] block = new byte[size + 4];
		for (int i = 0; i < block.length; i++) {
			int c = readByte(BYTE_TIMEOUT);
			if (c == -1) {
				return null;
			}
			block[i] = (byte) c;
		}
		int crc = ((block[size + 2] & 0xFF) << 8) | (block[size + 3] & 0xFF);
		if (((block[0] ^ block[1]) & 0xFF) != 0xFF || crc16(block, 2, size) != crc) {
			Log.e(TAG, "bad block " + (block[0] & 0xFF));
			return null;
		}
		return block;
	}

	/** One byte, or -1 when none arrives within timeout ms or the stream has ended. */
	private int readByte(int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		while (in.available() <= 0) {
			if (System.currentTimeMillis() >= end) {
				return -1;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		return in.read();
	}

	/** CRC-16/XMODEM: poly 0x1021, init 0, sent high byte first. */
	static int crc16(byte[] buf, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
