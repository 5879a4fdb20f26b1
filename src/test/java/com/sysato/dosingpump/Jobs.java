package com.sysato.dosingpump;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.comman.ExitApplication;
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
		// The shared link of an earlier test ends, as it would with its process: closed, no listener, no command.
		Communication link = Communication.getInstance();
		link.stopConnect();
		link.setCallBack(null);
		link.setModbusCommand(null);
		pump = Host.freshPump();
		host = new Host();
	}

	/** Lets the last reply arrive (it cancels its timeout), ends the screens and closes the app's link as leaving the app does. */
	@After
	public void leaveTheApp() {
		host.run(300);
		host.finishAll();
		ExitApplication.getInstance().exitCommunication();
		// The shared link forgets the screens: a late timeout would call a dead one.
		Communication.getInstance().setCallBack(null);
		ModbusCommand.getInstance().clearCommand();
		ModbusCommand.getInstance().operate = null;
	}

	/** The device list, as the guide opens it, once its search has listed the stand-in. */
	protected EquipmentActivity deviceList() {
		return searched((EquipmentActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), EquipmentActivity.class), -1));
	}

	/** Waits for the list's search to list the stand-in. */
	protected EquipmentActivity searched(EquipmentActivity list) {
		ListView rows = list.findViewById(R.id.listview_equipment_list);
		TextView search = list.findViewById(R.id.begin_search);
		// Each new probe stops the one before it if that one is connected already (connectDevide), so the
		// stand-in's probe can lose that race: a person then searches again.
		for (int i = 0; i < 3 && rows.getCount() == 0; i++) {
			if (i > 0) {
				host.click("begin_search");
			}
			host.runUntil(() -> rows.getCount() > 0 || search.getText().length() > 0, 15000);
		}
		assertTrue("the search lists the stand-in", rows.getCount() > 0);
		return list;
	}

	/** Taps the stand-in's row and waits for the home screen that the full read opens. */
	protected HomeActivity connect() {
		deviceList();
		host.item("listview_equipment_list", 0);
		assertTrue("the full read opens the home screen", host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
		return (HomeActivity) host.current();
	}

	protected String text(String id) {
		return ((TextView) host.find(Host.id(id))).getText().toString();
	}

	/** Opens an entry screen from its row, types the value and confirms it. */
	protected void enter(String layout, String value) {
		host.click(layout);
		host.text("select_edittext", value);
		host.click("confirm");
	}
}
