package com.sysato.dosingpump;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import pumpstandin.PumpStandIn;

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

	/** A pump whose every reply (a moment after the request, as over Wi-Fi) fails its CRC: each failure is resent and counted, and the read ends with its message. */
	@Test
	public void repliesThatKeepFailingTheirCrcEndTheReadWithItsMessage() throws Exception {
		EquipmentActivity list = deviceList();
		Host.stopPump();
		try (ServerSocket garbled = new ServerSocket(8899, 5, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = garbled.accept(); InputStream in = s.getInputStream()) {
					byte[] b = new byte[256];
					while (in.read(b) > 0) {
						Thread.sleep(100);
						s.getOutputStream().write(new byte[]{1, b[1], 2, 0, 0, 0, 0});
					}
				} catch (Exception ignored) {
				}
			}).start();
			host.item("listview_equipment_list", 0);
			String failed = list.getString(R.string.read_data_failed);
			assertTrue(host.runUntil(() -> host.toasts.contains(failed), 15000));
		}
	}

	/** A pump whose Wi-Fi module hands each reply on in two TCP segments: it is found, and the full read opens the home screen. */
	@Test
	public void repliesSplitIntoSegmentsAreReadWhole() throws Exception {
		Host.stopPump();
		PumpStandIn behind = PumpStandIn.start("127.0.0.1", 0, 0);
		try (ServerSocket module = new ServerSocket(8899, 50, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try {
					while (true) {
						Socket phone = module.accept();
						Socket device = new Socket("127.0.0.1", behind.getPort());
						relay(phone.getInputStream(), device.getOutputStream());
						relay(device.getInputStream(), phone.getOutputStream());
					}
				} catch (IOException ignored) {
				}
			}).start();
			connect();
		} finally {
			behind.stop();
		}
	}

	/** Hands on what arrives, each piece as its first three bytes and, a moment later, the rest. */
	private static void relay(InputStream in, OutputStream out) {
		new Thread(() -> {
			byte[] b = new byte[512];
			try {
				for (int n; (n = in.read(b)) > 0; ) {
					out.write(b, 0, Math.min(3, n));
					out.flush();
					Thread.sleep(20);
					out.write(b, Math.min(3, n), n - Math.min(3, n));
				}
			} catch (Exception ignored) {
			}
		}).start();
	}
}
