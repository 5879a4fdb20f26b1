/*
 * Connects to the pump through the device list and checks the home screen's per-pump plan lists,
 * the device state icon, the low-liquid alarm and the manual tab's dosing runs, measured-volume
 * calibration and flow setting. Each test first seeds the pump's holding, coil and discrete
 * registers, then acts through Host clicks and text entry. It reads results back from the pump's
 * registers, its request log and the current activity's views. Writes reach the pump
 * asynchronously, so every check on the pump waits with runUntil and a timeout, and the
 * ModbusCommand singleton's canWrite and valueCoil show when a write batch has ended.
 */
package com.sysato.dosingpump;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sysato.dosingpump.activity.ui.CalibrationSetActivity;
import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.FlowCalibrationActivity;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.activity.ui.PumpFlowSetActivity;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.fragment.PlanListFragment;
import com.sysato.dosingpump.view.MyAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's plan list (jobs 11, 12) and the manual tab's dosing and calibration (jobs 13-15). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends Jobs {
	/**
	 * The Robolectric application, used for shared preferences, the vibrator service, string
	 * resources and the intents that start screens directly.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void planListShowsEachPumpsDosesFoldsAndFollowsTheLink() {
		pump.setHolding(19, 0x4120); // pump 1: 10.0 ml a day
		pump.setHolding(106, 10); // pump 1's doses 10 min past the hour, pump 2's 15
		pump.setHolding(35, 0); // pump 4 doses 0 times a day
		HomeActivity home = connect();
		// The lists are read only after the "3 148 1" request has reached the pump; the icon check
		// below turns online on the reply to that same request.
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("3 148 1"), 3000));
		// 4 doses from 8:00 to 19:59, every 3 hours from the start hour
		assertEquals("[08:10, 11:10, 14:10, 17:10]", times(R.id.pump1_listview).toString());
		assertEquals("[08:15, 11:15, 14:15, 17:15]", times(R.id.pump2_listview).toString());
		// With zero doses pump 4 has only "--:--" placeholder rows, which times() drops, so its
		// list reads as empty.
		assertEquals("[]", times(R.id.pump4_listview).toString());
		assertTrue(host.screen().contains("[title_txt1] pump1\n[day_add_volume1] 10.0ml"));
		assertTrue(host.runUntil(() -> icon() == R.drawable.device_online, 3000)); // on the reply to 148
		host.click("pump1_layout");
		// A tap on a pump's header folds its list by hiding the ListView.
		assertEquals(View.GONE, home.findViewById(R.id.pump1_listview).getVisibility());

		host.click("device_list");
		assertTrue(host.current() instanceof EquipmentActivity);
		// These registers change after the first full read, so they only show because reopening
		// the device from the list reads everything again.
		pump.setHolding(148, 0x0201); // custom plans, pump 1 has two
		pump.setHolding(175, 0x071E);
		pump.setHolding(199, 12);
		pump.setHolding(176, 0x1300);
		pump.setHolding(200, 5);
		host.item("listview_equipment_list", 0);
		assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 15000));
		// The wait ends as soon as HomeActivity is current; the extra 300 ms lets the new screen
		// fill its lists before the header is tapped.
		host.run(300);
		host.click("pump1_layout");
		assertEquals("[07:30, 19:00]", times(R.id.pump1_listview).toString());
		// 17.0 ml is the sum of the two custom plans' volumes in holding 199 and 200, 12 + 5.
		assertTrue(host.screen().contains("[day_add_volume1] 17.0ml"));
		// Once the pump stops, it no longer replies, and the state icon must turn offline within 8
		// s.
		pump.stop();
		assertTrue(host.runUntil(() -> icon() == R.drawable.device_offline, 8000));
	}

	@Test
	public void theHomeScreenRecreatedAfterARotationShowsOnePlanList() {
		HomeActivity home = connect();
		// recreate() does what a rotation does: the old instance is destroyed and a new one is
		// built from saved state, so counting PlanListFragment instances catches a restored list
		// plus a second one added again.
		home.recreate();
		host.run(300);
		assertTrue(host.current() != home);
		int lists = 0;
		for (Fragment f : ((HomeActivity) host.current()).getSupportFragmentManager().getFragments()) {
			lists += f instanceof PlanListFragment ? 1 : 0;
		}
		assertEquals(1, lists);
	}

	@Test
	public void lowLiquidOnAnAlarmedPumpVibratesAndShowsTheAlarm() {
		// The key's last digit is the pump index, so this turns pump 2's liquid alarm on in the
		// app's preferences while pump 1's stays off.
		app.getSharedPreferences("ksp_f04a_plus", 0).edit().putInt("liquid_switch_stateB612345" + 1, 1).apply();
		pump.setDiscrete(0, 1); // low, but pump 1's alarm is off
		pump.setDiscrete(1, 1);
		connect();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibrator shadow keeps the last pattern requested, which must be the alarm's on/off
		// timing.
		assertArrayEquals(new long[] {500, 1000, 300, 1500}, shadowOf(vibrator).getPattern());
		String screen = host.screen();
		assertTrue(screen, screen.contains("Liquid level2 liquid level is low, please refill the bottle"));
		assertFalse(screen.contains("Liquid level1"));
		// Confirming the alarm dialog closes it, leaving no liquid-level text on screen.
		host.click("sure");
		assertFalse(host.screen().contains("Liquid level"));
		// A dialog built directly with a title and a message must show that message on its own,
		// outside the alarm flow.
		new MyAlertDialog(host.current(), "Alarm", "Refill bottle 2", 1, "", "OK").show();
		assertTrue(host.screen().contains("Refill bottle 2"));
	}

	@Test
	public void manualDosingRunsTheVolumeThenStopsAndRunsContinuously() {
		pump.setHolding(119, 500); // pump 2 doses 10 ml in 500 ms
		connect();
		host.click("tab_manual");
		// Row 1 is pump 2; at 10 ml per 500 ms a 20 ml volume runs for about 1 s.
		enterVolume(1, "20");
		ToggleButton toggle = row(1).findViewById(R.id.toggleBtn);
		toggle.performClick();
		assertTrue(host.runUntil(() -> pump.getCoil(12) == 1 && toggle.isChecked(), 3000));
		// Holding 59 receives the volume written for pump 2's run.
		assertEquals(20, pump.getHolding(59));
		assertTrue("off after the volume's second", host.runUntil(() -> !toggle.isChecked(), 3000));

		// A volume of 0 means a continuous run: the app writes 1000 to holding 59 and the "5 12 1"
		// request appears a second time.
		enterVolume(1, "0");
		toggle.performClick();
		assertTrue(host.runUntil(() -> pump.getHolding(59) == 1000 && java.util.Collections.frequency(pump.getRequestLog(), "5 12 1") == 2, 3000));
		host.run(100); // the batch's end lets the next tap write
		assertTrue(toggle.isChecked());
		assertTrue(host.screen().contains("toast: The pump will run until it is stopped"));
		// Tapping the running toggle clears coil 12 and unchecks the toggle.
		toggle.performClick();
		assertTrue(host.runUntil(() -> pump.getCoil(12) == 0 && !toggle.isChecked(), 3000));
	}

	@Test
	public void aTapWhileAWriteIsPendingAndAStoppedRunsTimerChangeNoOtherRun() {
		pump.setHolding(119, 500); // pump 2 doses 10 ml in 500 ms
		connect();
		host.click("tab_manual");
		enterVolume(1, "60"); // a run of 3 s
		ToggleButton toggle = row(1).findViewById(R.id.toggleBtn);
		ToggleButton other = row(0).findViewById(R.id.toggleBtn);
		ModbusCommand command = ModbusCommand.getInstance();
		toggle.performClick();
		other.performClick(); // pump 2's start is still pending: nothing is sent for pump 1
		assertFalse(other.isChecked());
		// canWrite back to true marks the end of the write batch; a tap made before that would be
		// dropped as pending.
		assertTrue(host.runUntil(() -> pump.getCoil(12) == 1 && command.canWrite, 3000));
		// Start of the first run; the 1500 ms and 3800 ms marks below count from here.
		long started = SystemClock.uptimeMillis();
		toggle.performClick();
		assertTrue(host.runUntil(() -> pump.getCoil(12) == 0 && command.canWrite, 3000));
		// The second run starts about 1.5 s after the first, so the first run's 3 s timer expires
		// while the second run is still going.
		host.runUntil(() -> SystemClock.uptimeMillis() > started + 1500, 10000);
		toggle.performClick();
		assertTrue(host.runUntil(() -> pump.getCoil(12) == 1 && command.canWrite, 3000));
		// the first run's 3 s are over, the second run's are not
		host.runUntil(() -> SystemClock.uptimeMillis() > started + 3800, 10000);
		assertTrue(toggle.isChecked());
		// valueCoil is ModbusCommand's copy of the coils; index 12 still at 1 shows that no stop
		// went out when the first timer expired.
		assertEquals(1, command.valueCoil[12]);
		// The second run's own 3 s end it, about 4.5 s after the first start.
		assertTrue(host.runUntil(() -> !toggle.isChecked(), 5000));
	}

	@Test
	public void manualVolumeOver65535IsRefused() {
		connect();
		host.click("tab_manual");
		// 65536 is one past the largest unsigned 16-bit value; the entry is refused and the field
		// keeps 0.
		enterVolume(0, "65536");
		assertTrue(host.screen().contains("toast: The volume is out of range"));
		assertEquals("0", ((TextView) row(0).findViewById(R.id.manual_edittext)).getText().toString());
	}

	@Test
	public void calibratingByMeasuringSetsThePumpsFlow() {
		// A nonzero start value makes the later check show that starting the run writes 0 to
		// holding 60.
		pump.setHolding(60, 7);
		connect();
		openCalibration();
		host.click("select_pump_layout");
		RecyclerView pumps = (RecyclerView) host.find(R.id.recyclerView);
		// Child 2 of the selection list is pump 3, as the name check below confirms.
		pumps.getChildAt(2).findViewById(R.id.layout_select).performClick();
		host.click("confirm");
		assertEquals("Pump3", text(R.id.pump_nmae_text));
		host.click("confirm");
		host.click("calibration_time_txt");
		host.text("edit_content", "2");
		host.click("sure");
		assertEquals("2 s", text(R.id.remaintime_txt));
		host.click("btnStart");
		assertTrue(host.runUntil(() -> pump.getCoil(13) == 1, 3000));
		assertEquals(0, pump.getHolding(60));
		// The 2 s run time is written to holding 376 in milliseconds, 2000.
		assertEquals(2000, pump.getHolding(376));
		// The volume prompt appears once the run has ended; a lone dot is then refused as empty
		// input.
		assertTrue(host.runUntil(() -> pump.getCoil(13) == 0 && host.find(R.id.edit_content) != null, 5000));
		host.text("edit_content", ".");
		host.click("sure");
		assertTrue(host.screen().contains("toast: " + app.getString(R.string.input_can_not_null)));
		host.text("edit_content", "4");
		host.click("sure");
		// 4 ml measured in 2 s is 120 ml/min; 10 ml at that rate takes 5000 ms, written to pump
		// 3's holding 122, and coil 34 is set after it.
		assertTrue(host.runUntil(() -> pump.getHolding(122) == 5000 && pump.getCoil(34) == 1, 3000));
		assertEquals("120.0ml/min", text(R.id.currentflow_text));
	}

	@Test
	@Config(qualifiers = "de")
	public void underACommaLocaleTheMeasuredFlowShowsAndOpensTheFlowScreenThatSavesIt() {
		connect();
		openCalibration();
		calibrate("1");
		assertTrue(host.runUntil(() -> host.find(R.id.edit_content) != null, 5000));
		host.text("edit_content", "2");
		host.click("sure");
		// 2 ml in the 1 s run is again 120 ml/min, so pump 1's holding 116 gets 5000 ms.
		assertTrue(host.runUntil(() -> pump.getHolding(116) == 5000 && pump.getCoil(34) == 1, 3000));
		// The German locale shows a decimal comma, while the flow screen's edit field below is
		// filled with a dot that its save parses back.
		assertEquals("120,0ml/min", text(R.id.currentflow_text));
		host.run(300);
		host.click("current_flow_layout");
		assertEquals("120.0", text(R.id.edittxt));
		// Clearing holding 116 first proves that the flow screen's save writes it again.
		pump.setHolding(116, 0);
		host.click("btnSave");
		assertTrue(host.runUntil(() -> pump.getHolding(116) == 5000, 3000));
	}

	@Test
	public void leavingDuringTheCountdownAsksForNoVolumeLater() {
		connect();
		openCalibration();
		calibrate("1");
		// Leaving during the 1 s countdown: 1.5 s later that countdown is over, and no volume
		// prompt may appear over the home screen.
		host.back();
		host.run(1500);
		assertTrue(host.current() instanceof HomeActivity);
		assertFalse(host.screen().contains("Please enter the volume (ml)"));
	}

	@Test
	public void settingTheFlowWritesTheTimeFor10ml() {
		connect();
		openCalibration();
		host.click("current_flow_layout");
		host.text("edittxt", "80");
		host.click("btnSave");
		// At 80 ml/min, 10 ml take 7.5 s, so pump 1's holding 116 gets 7500.
		assertTrue(host.runUntil(() -> pump.getHolding(116) == 7500 && pump.getCoil(34) == 1, 3000));
		host.run(200);
		assertEquals("80.0ml/min", text(R.id.currentflow_text));
		assertTrue(host.screen().contains("toast: Saved"));
	}

	@Test
	public void calibrationTimeOutside1To60AndAFlowTooSlowFor16BitsAreRefused() {
		// Both screens are started directly with a request code and no connection; only refused
		// input is checked.
		host.start(new Intent(app, CalibrationSetActivity.class), 1009);
		host.click("calibration_time_txt");
		host.text("edit_content", "61");
		host.click("sure");
		host.text("edit_content", "0");
		host.click("sure");
		// Both toasts show in order: 61 exceeds the 60 s limit and 0 is refused as zero.
		assertTrue(host.screen().contains("toast: The time cannot exceed 60 s\n-- toast: The value cannot be zero"));
		assertFalse(host.current().isFinishing());

		host.start(new Intent(app, PumpFlowSetActivity.class).putExtra("title", "Pump1"), 1020);
		host.text("edittxt", "9.1"); // 65934 ms for 10 ml
		host.click("btnSave");
		// 65934 ms is more than 65535, the largest value a 16-bit register holds.
		assertTrue(host.screen().contains("toast: The flow rate is too small"));
		host.text("edittxt", ".");
		host.click("btnSave");
		assertTrue(host.screen().contains("toast: Please enter the flow rate"));
		// Neither refusal closes the flow screen.
		assertTrue(host.current() instanceof PumpFlowSetActivity);
	}

	/** Sets the calibration run time and starts pump 1's run and its countdown. */
	private void calibrate(String seconds) {
		host.click("confirm");
		host.click("calibration_time_txt");
		host.text("edit_content", seconds);
		host.click("sure");
		host.click("btnStart");
		// Coil 11 runs pump 1; the button reads Stop while the countdown is going.
		assertTrue(host.runUntil(() -> pump.getCoil(11) == 1 && text(R.id.btnStart).equals("Stop"), 3000));
	}

	private void openCalibration() {
		host.click("tab_manual");
		// On the manual tab, confirm opens the flow calibration screen.
		host.click("confirm");
		assertTrue(host.current() instanceof FlowCalibrationActivity);
	}

	private View row(int pump) {
		// Rows are the list's laid-out children by position, so index and pump only match while
		// every row is on screen.
		return ((ListView) host.find(R.id.manual_fragment_listview)).getChildAt(pump);
	}

	private void enterVolume(int pump, String ml) {
		// Tapping the row's field opens an entry dialog; the value goes into edit_content and sure
		// confirms it.
		row(pump).findViewById(R.id.manual_edittext).performClick();
		host.text("edit_content", ml);
		host.click("sure");
	}

	private List<String> times(int listId) {
		ListView list = host.current().findViewById(listId);
		List<String> times = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item is a map with a "time" entry; "--:--" rows are placeholders and are
			// skipped.
			Object time = ((Map<?, ?>) list.getItemAtPosition(i)).get("time");
			if (!"--:--".equals(time)) {
				times.add((String) time);
			}
		}
		return times;
	}

	private int icon() {
		// Reads which drawable resource the state icon was created from, through Robolectric's
		// drawable shadow.
		return shadowOf(((ImageView) host.current().findViewById(R.id.device_state)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}
