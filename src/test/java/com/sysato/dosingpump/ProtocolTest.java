package com.sysato.dosingpump;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest extends Jobs {
	@Test
	public void crcIsModbusRtuLowByteFirstAndSafeForNoBytes() {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		ModbusCommand.Funct_CRC16(check, check.length);
		assertEquals(0x4B37, (ModbusCommand.CRC16H & 0xFF) << 8 | (ModbusCommand.CRC16L & 0xFF));
		ModbusCommand.Funct_CRC16(new byte[]{1, 4, 0x40, 0x1E, 0, 7}, 6);
		assertEquals((byte) 0xC4, ModbusCommand.CRC16L);
		assertEquals((byte) 0x0E, ModbusCommand.CRC16H);
		ModbusCommand.Funct_CRC16(new byte[1], -1);
	}

	/** A pump that takes the frames and never answers: three timeouts drop the batch and report the failure. */
	@Test
	public void aPumpThatNeverAnswersEndsTheReadWithItsMessage() throws Exception {
		EquipmentActivity list = deviceList();
		Host.stopPump();
		try (ServerSocket silent = new ServerSocket(8899, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread sink = new Thread(() -> {
				try (Socket s = silent.accept(); InputStream in = s.getInputStream()) {
					while (in.read() >= 0) {
					}
				} catch (Exception ignored) {
				}
			});
			sink.start();
			host.item("listview_equipment_list", 0);
			String failed = list.getString(R.string.read_data_failed);
			assertTrue(host.runUntil(() -> host.toasts.contains(failed), 15000));
			assertTrue(ModbusCommand.getInstance().cmdList.isEmpty());
			assertTrue(host.current() instanceof EquipmentActivity);
		}
	}
}
