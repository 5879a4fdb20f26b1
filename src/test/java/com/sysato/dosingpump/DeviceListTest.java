package com.sysato.dosingpump;

import com.sysato.dosingpump.activity.GuideActivity;
import com.sysato.dosingpump.activity.ui.EquipmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends Jobs {
	@Test
	public void launcherShowsTheGuideThenTheDeviceListWithThePump() {
		assertTrue(host.launch() instanceof GuideActivity);
		assertTrue(host.runUntil(() -> host.current() instanceof EquipmentActivity, 10000));
		searched((EquipmentActivity) host.current());
		assertTrue(host.screen().contains("127.0.0.1(12345)"));
	}

	@Test
	public void tappingThePumpReadsItsStateAndOpensTheHomeScreen() {
		// Input register 35 packs two ASCII letters, high byte first, so 'B' and '7' make the
		// stored serial B712345.
		pump.setInput(35, ('B' << 8) | '7');
		pump.setHolding(148, 0x0201);
		connect();
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ksp_f04a_plus", 0);
		assertEquals("B712345", sp.getString("serial_number", ""));
		assertEquals("1.1.14", sp.getString("sp_firmware_app_version", ""));
		// The mode seeded as 0x0201 is kept per device as 1, under a key ending in the serial.
		assertEquals(1, sp.getInt("auto_customB712345", -1));
		assertTrue(pump.getRequestLog().containsAll(java.util.Arrays.asList("1 0 22", "1 22 22", "1 44 3", "2 0 5", "3 0 22", "3 330 22", "3 352 15", "4 0 22", "4 22 14")));
	}

	@Test
	public void firmwareOlderThan1_1_11IsRefused() {
		pump.setInput(29, 0x110A); // 1.1.10
		deviceList();
		host.item("listview_equipment_list", 0);
		String tooLow = RuntimeEnvironment.getApplication().getString(R.string.hardware_version_is_too_low);
		// Waits up to 15 s for the localized message, then gives the app a second to show that it
		// stays on the device list.
		assertTrue(host.runUntil(() -> host.toasts.contains(tooLow), 15000));
		host.run(1000);
		assertTrue(host.current() instanceof EquipmentActivity);
	}
}
