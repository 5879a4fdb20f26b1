package com.sysato.dosingpump;

import android.content.Intent;
import android.widget.ListView;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.comman.ExitApplication;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.start.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import pumpstandin.PumpStandIn;

import static org.junit.Assert.assertTrue;

/** Tests' base: a fresh pump stand-in on 127.0.0.1:8899 and a host, and the way to a connected pump. */
public abstract class Jobs {
	protected PumpStandIn pump;
	protected Host host;

	@Before
	public void freshPumpAndHost() throws Exception {
		pump = Host.freshPump();
		host = new Host();
	}

	/**
	 * The app's statics outlive a test here: its connection closes as on exit, its shared link forgets the screens
	 * (a late timeout would call a dead one), and the screens end.
	 */
	@After
	public void exitApp() {
		ExitApplication.getInstance().exitCommunication();
		Communication.getInstance().setCallBack(null);
		ModbusCommand.getInstance().clearCommand();
		ModbusCommand.getInstance().operate = null;
		host.close();
	}

	/** The device list, as the guide opens it, once its search has listed the stand-in. */
	protected EquipmentActivity deviceList() {
		EquipmentActivity list = (EquipmentActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), EquipmentActivity.class), -1);
		ListView rows = list.findViewById(R.id.listview_equipment_list);
		assertTrue("the search lists the stand-in", host.runUntil(() -> rows.getCount() > 0, 15000));
		return list;
	}

	/** Taps the stand-in's row and waits for the home screen that the full read opens. */
	protected HomeActivity connect() {
		deviceList();
		host.item("listview_equipment_list", 0);
		assertTrue("the full read opens the home screen", host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
		return (HomeActivity) host.current();
	}
}
