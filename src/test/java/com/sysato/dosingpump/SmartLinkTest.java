package com.sysato.dosingpump;

import android.content.Context;
import android.content.SharedPreferences;

import com.sysato.dosingpump.activity.SmartLinkActivity;
import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.communication.Communication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Putting the pump on the home Wi-Fi from the device list (SmartLink). */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest extends Jobs {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = app.getSharedPreferences("ksp_f04a_plus", 0);

	/** The SmartLink screen from the device list; the pump stand-in is stopped first if asked. */
	private void link(boolean pumpOff) {
		sp.edit().remove("sp_net_ip").commit();
		deviceList();
		host.click("connect_router");
		assertTrue(host.current() instanceof SmartLinkActivity);
		if (pumpOff) {
			pump.stop();
		}
		host.text("editText_hiflying_smartlinker_password", "secret");
		host.click("button_hiflying_smartlinker_start");
	}

	@Test
	public void smartLinkSavesThePumpsAddress() {
		link(false);
		assertTrue(host.runUntil(() -> host.current() instanceof EquipmentActivity, 10000));
		assertEquals("127.0.0.1", sp.getString("sp_net_ip", ""));
		assertEquals("HomeWiFi", pump.getSsid());
		assertEquals("secret", pump.getPassword());
		// The shared link is started to the address that the pump answered with.
		Communication link = Communication.getInstance();
		assertTrue(host.runUntil(() -> link.getSocket() != null, 5000));
		assertEquals("127.0.0.1", link.getSocket().getInetAddress().getHostAddress());
		// The pump then opens from the list.
		host.item("listview_equipment_list", 0);
		assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
	}

	@Test
	public void smartLinkTimesOutWithoutThePump() {
		System.setProperty("smartlink.timeout.ms", "2000");
		try {
			link(true);
			String timeout = app.getString(R.string.hiflying_smartlinker_timeout);
			assertTrue(host.runUntil(() -> host.toasts.contains(timeout), 8000));
			assertTrue(host.current() instanceof SmartLinkActivity);
			assertFalse(sp.contains("sp_net_ip"));
		} finally {
			System.clearProperty("smartlink.timeout.ms");
		}
	}
}
