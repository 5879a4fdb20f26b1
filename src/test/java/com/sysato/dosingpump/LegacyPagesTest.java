/*
 * Places pump setting pages straight into the connected HomeActivity with setContentView and
 * exercises each one: automatic dosing plans, manual and calibration runs, bottle capacities,
 * temperature and clock, water change and refill, factory reset, pump names and chemical delays.
 * Every tap that reaches the pump is followed by idle(), which waits for ModbusCommand's queue to
 * empty and then for its callback, so each check sees a finished batch. Results come from the
 * pump's holding and coil registers, from its request log through log(), from the toasts Host
 * collects, and from the app's ksp_f04a_plus preferences.
 */
package com.sysato.dosingpump;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerTitleStrip;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sysato.dosingpump.activity.ViewAutoMode;
import com.sysato.dosingpump.activity.ViewBottleSetup;
import com.sysato.dosingpump.activity.ViewChangeRefill;
import com.sysato.dosingpump.activity.ViewManualMode;
import com.sysato.dosingpump.activity.ViewTimeTemp;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogChemicalReference;
import com.sysato.dosingpump.mywidget.DialogPumpName;
import com.sysato.dosingpump.mywidget.DialogRestoreSystem;
import com.sysato.dosingpump.start.Host;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The legacy pump pages (never opened by the app), placed in the connected home screen as the host would. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPagesTest extends Jobs {
	/**
	 * The connected home screen that hosts each placed page and gives the context for dialogs and
	 * preferences.
	 */
	private Activity a;

	private void connectIdle() {
		a = connect();
		// Waits for the connection's own batch to finish before any page is placed, so its
		// requests don't mix with a page's.
		idle();
	}

	/** Lets the queued batch finish and its callback run. */
	private void idle() {
		// An empty queue means the last request has gone out; the extra 300 ms lets the reply's
		// callback update views and toasts.
		assertTrue("batch sent", host.runUntil(() -> ModbusCommand.getInstance().isEmpty(), 15000));
		host.run(300);
	}

	private <T extends View> T place(T page) {
		// Replaces the home screen's content with the page; 300 ms lets it lay out and handle
		// anything it starts on attach.
		a.setContentView(page);
		host.run(300);
		return page;
	}

	private void tap(String id) {
		host.click(id);
		idle();
	}

	private void tap(View root, String id) {
		// Looks the id up under the given root, not the whole screen, for pages whose ids repeat
		// across pager pages.
		root.findViewById(Host.id(id)).performClick();
		idle();
	}

	private static String text(View root, String id) {
		return ((TextView) root.findViewById(Host.id(id))).getText().toString();
	}

	/** The pager's page shown first (the pager adds later pages in front of it). */
	private static View firstPage(View root, String pagerId) {
		ViewGroup pager = root.findViewById(Host.id(pagerId));
		for (int i = 0; i < pager.getChildCount(); i++) {
			View c = pager.getChildAt(i);
			// Skips the title strip; the first page sits at left 0 while the pager places later
			// pages to its right.
			if (!(c instanceof PagerTitleStrip) && c.getLeft() == 0) {
				return c;
			}
		}
		// Reached only when no page sits at x 0.
		throw new IllegalStateException("no page");
	}

	private void log(String... requests) {
		// The whole log is the failure message; order and repeats are not checked. Entries read as
		// Modbus function code, start and count, e.g. "16 19 17" writes 17 holding registers from
		// 19.
		assertTrue(pump.getRequestLog().toString(), pump.getRequestLog().containsAll(Arrays.asList(requests)));
	}

	@Test
	public void job29AutoManualBottleAndTemperaturePages() {
		// Setting Robolectric's clock to real time makes the year written by the clock save match
		// Calendar's.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock
		pump.setHolding(148, 0x0201); // custom plans, two for pump 1
		connectIdle();

		View p1 = firstPage(place(new ViewAutoMode(a)), "main_auto_mode");
		pump.setHolding(19, 0x4248); // 50.0 ml/day
		tap(p1, "btn_auto_read");
		// The read shows pump 1's daily dose from holding 19.
		assertEquals("50.0", text(p1, "te_dose_volume"));
		log("1 28 1", "3 2 9", "3 19 17", "3 80 1", "3 148 1", "3 165 10", "3 175 22", "3 197 22", "3 219 4");
		pump.setHolding(10, 0x01); // weekly on Monday, then Monday cleared on the pump
		tap(p1, "btn_auto_read");
		pump.setHolding(10, 0);
		// A second read with the day cleared must uncheck Monday instead of keeping the box from
		// the first read.
		tap(p1, "btn_auto_read");
		assertFalse(((CompoundButton) p1.findViewById(Host.id("cb_auto_monday"))).isChecked());
		((TextView) p1.findViewById(Host.id("te_dose_volume"))).setText("");
		// Clearing the log and toasts leaves only what the two refused writes produce.
		pump.clearRequestLog();
		host.toasts.clear();
		tap(p1, "btn_auto_write");
		assertEquals(Arrays.asList("Dose volume cannot be empty"), host.toasts);
		((TextView) p1.findViewById(Host.id("te_dose_volume"))).setText(".");
		tap(p1, "btn_auto_write");
		assertTrue(host.toasts.contains("Dose volume is not valid"));
		// Neither refused write sent any request.
		assertTrue(pump.getRequestLog().isEmpty());
		((TextView) p1.findViewById(Host.id("te_dose_volume"))).setText("80,");
		pump.setHolding(223, 0x0A00); // pump 2's first plan time, set elsewhere
		tap(p1, "et_stop_time");
		((TimePicker) host.find(Host.id("tp_dialog_time_setup"))).setHour(15);
		host.click("btn_dialog_confirm");
		// Only the hour was set, yet the stop time shows minute 59.
		assertEquals("15:59", text(p1, "et_stop_time"));
		tap(p1, "btn_auto_custom_add_plan");
		host.text("et_auto_dialog_start_time", "09:30");
		host.text("et_auto_dialog_volume", "15");
		host.click("btn_dialog_confirm");
		ListView plans = p1.findViewById(Host.id("lv_auto_plan_list"));
		plans.getOnItemLongClickListener().onItemLongClick(plans, plans.getChildAt(0), 0, 0);
		// Lets the long press's dialog open before its confirm is clicked.
		host.run(200);
		host.click("btn_dialog_confirm");
		assertTrue(host.screen().contains("[tv_auto_plan_item_start_time] 09:30"));
		// "80," with a trailing comma is accepted, and the write sends every range listed below in
		// one batch.
		tap(p1, "btn_auto_write");
		assertEquals(0x42A0, pump.getHolding(19));
		assertEquals(0x0F3B, pump.getHolding(166));
		assertEquals(0x0201, pump.getHolding(148));
		assertEquals(Arrays.asList(0x1400, 0x091E, 10, 15), Arrays.asList(pump.getHolding(175), pump.getHolding(176), pump.getHolding(199), pump.getHolding(200)));
		// Register 223 lies outside every written range, so the value set on the pump after the
		// read survives.
		assertEquals(0x0A00, pump.getHolding(223));
		// The bitwise and is 1 only when coils 33, 34 and 28 are all set.
		assertEquals(1, pump.getCoil(33) & pump.getCoil(34) & pump.getCoil(28));
		log("16 2 9", "16 19 17", "6 148 1", "16 165 10", "16 175 22", "16 197 22", "16 219 4", "15 28 7");

		place(new ViewManualMode(a));
		host.text("et_manual_volume", "2"); // runs 2 s (2 ml at 10000 ms per 10 ml)
		tap("btn_manual_start");
		// Holding 58 receives pump 1's manual volume and coil 11 starts the run.
		assertEquals(2, pump.getHolding(58));
		assertEquals(1, pump.getCoil(11));
		assertEquals("Stop", text("btn_manual_start"));
		tap("btn_manual_start");
		assertEquals(0, pump.getCoil(11));
		host.text("et_manual_volume", "50");
		tap("btn_manual_start");
		// 2.5 s passes the moment the earlier 2 ml run's 2 s would have ended.
		host.run(2500);
		assertEquals("Stop", text("btn_manual_start")); // the first run's end is not this run's
		tap("btn_manual_start");
		assertEquals(0, pump.getCoil(11));
		host.text("et_get_cali_volume", "1");
		host.toasts.clear();
		// Saving with a volume before any calibration run is refused on its time.
		tap("btn_cali_save");
		assertEquals(Arrays.asList("Calibration time is not valid"), host.toasts);
		host.text("et_calibrate_time", "2");
		tap("btn_cali_start");
		assertEquals(1, pump.getCoil(11));
		assertEquals("Stop", text("btn_cali_start"));
		// Polls until the countdown resets the button to Start on its own.
		assertTrue("stops itself after 2 s", host.runUntil(() -> text("btn_cali_start").equals("Start"), 5000));
		// The elapsed time stays shown as the run's 2 s.
		assertEquals("2", text("tv_calibrate_time"));
		assertEquals(0, pump.getCoil(11));
		host.text("et_get_cali_volume", "0");
		tap("btn_cali_save");
		assertTrue(host.toasts.contains("Calibration volume is not valid"));
		// Holding 115 keeps its 10000 after the refused zero volume.
		assertEquals(10000, pump.getHolding(115));
		host.text("et_get_cali_volume", "1");
		// Coil 34 is cleared first, so the save must set it again.
		pump.setCoil(34, 0);
		tap("btn_cali_save");
		// 1 ml in 2 s: 10 ml take 20000 ms, and the flow is 30 ml/min.
		assertEquals(20000, pump.getHolding(115));
		assertEquals(1, pump.getCoil(34));
		assertEquals("30.0", text("tv_everage_flow"));
		host.text("et_calibrate_time", "30"); // stopped early, after another pump is chosen
		tap("btn_cali_start");
		host.run(2500);
		((Spinner) host.find(Host.id("sp_pump_name"))).setSelection(1);
		// Choosing pump 2 while pump 1's 30 s run is still going.
		host.run(200);
		tap("btn_cali_start");
		assertEquals(0, pump.getCoil(11));
		host.text("et_get_cali_volume", "10");
		tap("btn_cali_save");
		// With 10 ml measured, the time for 10 ml is the shown elapsed time, so holding 115 holds
		// those seconds times 1000.
		assertEquals(Integer.parseInt(text("tv_calibrate_time")) * 1000, pump.getHolding(115));

		// Capacity and remaining are tenths of a millilitre: 5000 shows as 500.0 and 2500 as
		// 250.0.
		pump.setHolding(64, 5000);
		pump.setHolding(70, 2500);
		pump.setDiscrete(0, 1);
		place(new ViewBottleSetup(a));
		tap("btn_bottle_read");
		log("3 64 11", "2 0 4");
		assertEquals("500.0 250.0", text("tv_bottle_capacity") + " " + text("tv_bottle_remain"));
		// The switch turns pump 1's level alarm on, saved as "true" under key "0" and shown as
		// Alarm with discrete input 0 low.
		host.click("btn_switch");
		assertEquals("Alarm", text("tv_bottle_level_status"));
		ListView rows = (ListView) host.find(Host.id("bottole_listview"));
		// Rebinding the same row view at position 1 must not write pump 2's state over pump 1's
		// preference, checked next.
		rows.getAdapter().getView(1, rows.getChildAt(0), rows); // the row shows pump 2 after a scroll
		assertEquals("true", a.getSharedPreferences("ksp_f04a_plus", 0).getString("0", ""));
		host.item("bottole_listview", 0);
		host.text("et_dialog_bottle_volume", ".");
		host.click("btn_dialog_confirm");
		assertTrue(host.toasts.contains("is not valid"));
		host.text("et_dialog_bottle_volume", "300");
		pump.setCoil(34, 0);
		tap("btn_dialog_confirm");
		assertEquals(3000, pump.getHolding(64));
		// 300 entered is written as 3000 to both capacity and remaining, on the same tenfold
		// scale.
		assertEquals(3000, pump.getHolding(70));
		assertEquals(1, pump.getCoil(34));
		log("6 64 1", "6 70 1", "6 75 1", "5 34 1");
		assertEquals("300.0", text("tv_bottle_capacity"));
		assertEquals("true", a.getSharedPreferences("ksp_f04a_plus", 0).getString("0", ""));
		String days = text("tv_bottle_days_left"); // custom plans: the days follow their volumes
		tap("btn_bottle_read");
		// A fresh read must give the same days-left text.
		assertEquals(text("tv_bottle_days_left"), days);

		pump.setCoil(46, 0);
		pump.setHolding(131, 520);
		pump.setHolding(146, 700);
		pump.setHolding(147, 800);
		place(new ViewTimeTemp(a));
		tap("btn_temp_setup_read");
		log("1 46 1", "3 131 1", "3 146 2");
		// Shown values follow (register − 500) / 10: 520 is 2.0 and 700 is 20.0, and 21.5 goes
		// back as 715.
		assertEquals("2.0 20.0 30.0", text("et_cali_temp") + " " + text("et_low_temp") + " " + text("et_high_temp"));
		assertFalse(((CompoundButton) host.find(Host.id("cb_temp_alarm"))).isChecked());
		host.text("et_low_temp", "-");
		host.toasts.clear();
		tap("btn_temp_setup_save");
		assertEquals(Arrays.asList("Temperature is not valid"), host.toasts);
		host.text("et_low_temp", "21.5");
		// The click turns the alarm on, written as coil 46 set to 1.
		host.click("cb_temp_alarm");
		tap("btn_temp_setup_save");
		assertEquals(Arrays.asList(520, 715, 800, 1), Arrays.asList(pump.getHolding(131), pump.getHolding(146), pump.getHolding(147), pump.getCoil(46)));
		tap("save_time_setup");
		// The clock save writes the phone's date; holding 152 receives the year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), pump.getHolding(152));
		((Spinner) host.find(Host.id("sp_temp_mode"))).setSelection(1);
		host.run(200);
		assertEquals(1, a.getSharedPreferences("ksp_f04a_plus", 0).getInt("sp_temperature_dismode", 0));
		// Mode 1 shows Fahrenheit: 30.0 °C becomes 86.0, and the 2.0 offset becomes 3.6, scaled by
		// 1.8 with no 32 added.
		assertEquals("86.0 3.6", text("et_high_temp") + " " + text("et_cali_temp"));
	}

	@Test
	public void job30WaterChangeAndRefillPages() {
		pump.setCoil(35, 1);
		pump.setHolding(142, 1);
		pump.setHolding(143, 0x86A0); // 100000: 100.0 l
		pump.setHolding(145, 20000); // 20.0 l a week
		pump.setHolding(134, 45);
		pump.setCoil(37, 1);
		connectIdle();
		place(new ViewChangeRefill(a));
		tap("btn_change_read");
		log("1 35 1", "3 142 4");
		assertTrue(((CompoundButton) host.find(Host.id("cb_awc_enable"))).isChecked());
		// The capacity spans two registers, 1 × 65536 + 0x86A0 = 100000, shown as 100.0 l; 20.0 l
		// a week is 20 percent of it.
		assertEquals("100.0 20.0  20", text("et_aquarius_capacity") + " " + text("et_weekly_change") + " " + text("tv_weekly_change_percent"));
		host.text("et_aquarius_capacity", "200");
		host.text("et_weekly_change", "");
		host.toasts.clear();
		tap("btn_change_save");
		// An empty weekly change gives exactly one toast and no write.
		assertEquals(Arrays.asList("is not valid"), host.toasts);
		host.text("et_weekly_change", "30");
		host.click("cb_awc_enable");
		tap("btn_change_save");
		// 200 l is 200000 = 3 × 65536 + 0x0D40, split into high word 142 and low word 143; 30 l a
		// week goes to 145 as 30000, and the unchecked box clears coil 35.
		assertEquals(Arrays.asList(3, 0x0D40, 0, 30000, 0), Arrays.asList(pump.getHolding(142), pump.getHolding(143), pump.getHolding(144), pump.getHolding(145), pump.getCoil(35)));
		log("16 142 4", "5 35 1", "5 34 1");

		tap("btn_refill_read");
		log("1 36 7", "3 134 1");
		assertEquals("45", text("et_refill_time"));
		assertTrue(((CompoundButton) host.find(Host.id("cb_shortbeep_after_refill"))).isChecked());
		host.text("et_refill_time", "");
		host.toasts.clear();
		tap("btn_refill_save");
		assertEquals(Arrays.asList("is not valid"), host.toasts);
		host.text("et_refill_time", "90");
		host.click("cb_refill_enable");
		host.click("cb_optical_sensor_enable");
		pump.setCoil(34, 0);
		host.toasts.clear();
		tap("btn_refill_save");
		assertEquals(Arrays.asList("Communication succeeded"), host.toasts);
		// The two clicks toggle their boxes, and the save writes coils 36 to 40, the 90 s refill
		// time and coil 34.
		assertEquals(Arrays.asList(1, 1, 1, 0, 90, 1), Arrays.asList(pump.getCoil(36), pump.getCoil(37), pump.getCoil(38), pump.getCoil(40), pump.getHolding(134), pump.getCoil(34)));
		tap("btn_refill_start");
		// A start sets coil 10 and tells the user it stops when the time is up.
		assertEquals(1, pump.getCoil(10));
		assertTrue(host.toasts.contains("The pump stops automatically when the time is up"));
		pump.setCoil(10, 0); // the sensor stopped it
		// After the pump cleared coil 10 itself, a new start sets it again.
		tap("btn_refill_start");
		assertEquals(1, pump.getCoil(10));
	}

	@Test
	public void job31FactoryResetWritesTheDefaults() {
		pump.setHolding(134, 7);
		pump.setHolding(147, 900);
		pump.setCoil(35, 0);
		connectIdle();
		// Non-default names and chemical setting, so the checks below prove the reset restores
		// them.
		SharePreferenceUtil sp = new SharePreferenceUtil(a, "ksp_f04a_plus");
		sp.putObject("sp_pump_name", Arrays.asList("A", "B", "C", "D"));
		sp.putInt("sp_chemical_pump4", 3);
		new DialogRestoreSystem(a, R.style.dialog_style).show();
		host.run(200);
		host.toasts.clear();
		tap("btn_dialog_confirm");
		assertEquals(Arrays.asList("Communication succeeded"), host.toasts);
		// The reset sends coil and register ranges in one batch and ends with a coil write from
		// 33.
		log("15 0 22", "15 22 22", "15 44 3", "16 0 22", "16 308 22", "16 330 20", "15 33 2");
		// Registers that were changed before the reset hold their defaults now, e.g. 134 goes from
		// 7 to 60 and 147 from 900 to 850.
		assertEquals(Arrays.asList(60, 850, 0x0D40, 10000, 1, 1, 1), Arrays.asList(pump.getHolding(134), pump.getHolding(147),
				pump.getHolding(143), pump.getHolding(114), pump.getCoil(35), pump.getCoil(46), pump.getCoil(33)));
		// The reset also restores the default pump names and clears pump 4's chemical setting in
		// preferences.
		assertEquals(Arrays.asList("Pump1", "Pump2", "Pump3", "Pump4"), sp.getPumpNames());
		assertEquals(0, sp.getInt("sp_chemical_pump4", -1));
	}

	@Test
	public void job32PumpNamesAndChemicalDelays() {
		connectIdle();
		new DialogPumpName(a, R.style.dialog_style).show();
		host.run(200);
		host.text("et_pump2_name", "Reef");
		host.click("btn_dialog_confirm");
		// The second name field is stored at index 1 of the saved names.
		assertEquals("Reef", new SharePreferenceUtil(a, "ksp_f04a_plus").getPumpNames().get(1));
		place(new ViewBottleSetup(a));
		// A newly placed page reads the saved name.
		assertTrue(host.screen().contains("[tv_pump_name] Reef"));

		new DialogChemicalReference(a, R.style.dialog_style).show();
		host.run(200);
		// The dialog opens with 5 in its first delay field.
		assertEquals("5", text("et_chemical_time1"));
		host.text("et_chemical_time3", "");
		host.toasts.clear();
		host.click("btn_dialog_confirm");
		// One empty field is enough to refuse the whole dialog with one toast.
		assertEquals(Arrays.asList("Time cannot be empty"), host.toasts);
		host.text("et_chemical_time1", "10");
		host.text("et_chemical_time2", "20");
		host.text("et_chemical_time3", "5");
		tap("btn_dialog_confirm");
		log("16 106 4");
		// All four delays go out in one write from 106; the fourth field was not touched and keeps
		// 5.
		assertEquals(Arrays.asList(10, 20, 5, 5), Arrays.asList(pump.getHolding(106), pump.getHolding(107), pump.getHolding(108), pump.getHolding(109)));
		// After a successful write the dialog is closed, so its fields are gone.
		assertNull(host.find(Host.id("et_chemical_time1")));
	}
}
