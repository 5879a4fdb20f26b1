package com.sysato.dosingpump;

import android.content.SharedPreferences;

import com.sysato.dosingpump.activity.SmartLinkActivity;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.communication.Communication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginAndAboutTest extends Jobs {
	private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ksp_f04a_plus", 0);

	@Test
	public void loginChecksThePumpsPasswordThenReadsThePump() throws Exception {
		// The password "pump42" is packed two ASCII characters per register, high byte first, over
		// registers 162 to 164.
		pump.setHolding(162, ('p' << 8) | 'u');
		pump.setHolding(163, ('m' << 8) | 'p');
		pump.setHolding(164, ('4' << 8) | '2');
		// With no saved address, auto-connect opens SmartLink rather than connecting.
		sp.edit().remove("sp_net_ip").remove("sp_net_port").commit();
		host.start("LoginActivity");
		host.menu("action_login_auto_connect");
		assertTrue(host.current() instanceof SmartLinkActivity);
		host.back();
		host.menu("action_login_net_setup");
		host.text("et_net_ip_setup", "127.0.0.1");
		host.click("btn_net_reconnect");
		assertTrue(host.runUntil(() -> Communication.getInstance().isConnect, 5000));
		host.click("btn_dialog_confirm");
		assertEquals("127.0.0.1", sp.getString("sp_net_ip", ""));
		assertEquals(8899, sp.getInt("sp_net_port", 0));
		host.text("et_login_password", "pump41");
		host.click("btn_login");
		// The refusal comes only after the password registers are read: Modbus function 3 from
		// 161, four registers.
		assertTrue(host.runUntil(() -> host.toasts.contains("Wrong password"), 5000));
		assertTrue(pump.getRequestLog().contains("3 161 4"));
		assertFalse(host.current() instanceof HomeActivity);
		host.click("login_save_password");
		host.text("et_login_password", "pump42");
		host.click("btn_login");
		assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
		assertTrue(pump.getRequestLog().contains("4 22 9"));
		assertEquals("pump42", sp.getString("sp_password", ""));
		assertTrue(sp.getBoolean("save_password", false));
	}

	@Test
	public void aboutShowsTheVersionsSavedOnConnect() throws Exception {
		// connect() reads both input registers before about opens; 0x1203 is shown as 1.2.3.
		pump.setInput(29, 0x1203);
		pump.setInput(30, 40901);
		connect();
		host.start("AboutActivity");
		String shown = host.screen();
		assertTrue(shown, shown.contains("App version: 1.2.0") && shown.contains("Firmware app version: 1.2.3")
				&& shown.contains("Firmware version: 240901"));
	}
}
