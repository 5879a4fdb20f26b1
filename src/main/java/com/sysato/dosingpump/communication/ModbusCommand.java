package com.sysato.dosingpump.communication;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * Register images of one pump, its queue of Modbus commands ("slave fc addr [count]") and the
 * Modbus RTU CRC used by WriteThread and ReadThread.
 */
public class ModbusCommand implements Serializable {
	/** Consecutive failures after which the callers drop the queue: 3 x 3 s stays inside 10 s. */
	private static final int MAX_FAILED_TIMES = 3;

	private static ModbusCommand instance;

	public static byte CRC16L;
	public static byte CRC16H;

	public int[] valueCoil = new int[60];
	public int[] valueDisc = new int[20];
	public int[] valueInput = new int[36];
	public int[] valueHold = new int[400];

	public List<String> cmdList = new Vector<String>();
	/** False while a batch is queued (addCommand); Communication sets it back when the batch ends. */
	public boolean canWrite = true;
	public transient CommandBackOperate operate;
	/** Set for a search probe: ReadThread closes the socket after the first reply. */
	public boolean closeAfterReply = false;
	public String ip;
	private int commFailedTimes = 0;

	public static synchronized ModbusCommand getInstance() {
		if (instance == null) {
			instance = new ModbusCommand();
		}
		return instance;
	}

	public ModbusCommand() {
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public void addCommand(String cmd) {
		canWrite = false;
		cmdList.add(cmd);
	}

	public boolean isEmpty() {
		return cmdList.isEmpty();
	}

	public void removeFirst() {
		synchronized (cmdList) {
			if (!cmdList.isEmpty()) {
				cmdList.remove(0);
			}
		}
	}

	/** Empties the queue only; operate stays for the caller's error report. */
	public void clearCommand() {
		cmdList.clear();
	}

	public synchronized void addCommFaiedTimes() {
		commFailedTimes++;
	}

	public synchronized boolean isCommFailed() {
		return commFailedTimes >= MAX_FAILED_TIMES;
	}

	public synchronized void clearCommFaiedTimes() {
		commFailedTimes = 0;
	}

	/**
	 * Modbus RTU CRC-16 (init 0xFFFF, reflected poly 0xA001) of buf[0..len-1]; the result goes
	 * to CRC16L and CRC16H, sent low byte first.
	 */
	public static synchronized void Funct_CRC16(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x0001) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc = crc >> 1;
				}
			}
		}
		CRC16L = (byte) (crc & 0xFF);
		CRC16H = (byte) ((crc >> 8) & 0xFF);
	}
}
