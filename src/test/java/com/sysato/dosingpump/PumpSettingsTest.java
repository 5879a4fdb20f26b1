/*
 * Opens the edit screen from the device list and checks it shows the serial and the version read
 * from input 29. It then renames the pump twice. The name is kept in preferences under the serial
 * and shown on the list, where an empty name falls back to the default.
 */
package com.sysato.dosingpump;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PumpSettingsTest extends Jobs {
	@Test
	public void editIconShowsSerialAndFirmwareAndRenamesThePump() {
		pump.setInput(29, 0x1203);
		deviceList();
		host.click("edit_img");
		assertTrue(host.runUntil(() -> host.screen().contains("[current_version] 1.2.3"), 5000));
		assertTrue(host.screen().contains("[pump_num] B612345"));
		assertTrue(pump.getRequestLog().contains("4 29 1"));
		rename("Tank A");
		assertTrue(host.screen().contains("[pump_name] Tank A"));
		host.click("head_turn_left");
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ksp_f04a_plus", 0);
		assertEquals("Tank A", sp.getString("pump_nicknameB612345", ""));
		assertTrue(host.screen().contains("[list_equipment_name] Tank A"));
		// an empty name: the list falls back to the default name
		host.click("edit_img");
		rename("");
		host.click("head_turn_left");
		// The "?" default proves the key is kept with an empty value rather than removed.
		assertEquals("", sp.getString("pump_nicknameB612345", "?"));
		assertTrue(host.screen().contains("[list_equipment_name] Pump1"));
	}

	/**
	 * Opens the name dialog, types the name and confirms; the caller must already be on the edit
	 * screen.
	 */
	private void rename(String name) {
		host.click("pump_name");
		host.text("edit_content", name);
		host.click("sure");
	}
}
