/*
 * Drives the automatic tab end to end against the simulated pump. Each test seeds registers and
 * coils, clicks through the screens by view id, then asserts both what the screens show and what
 * the pump holds afterwards. The helpers build on each other: autoTab connects and opens the tab,
 * planOf goes on into one pump's plan screen, and pick and edit wrap the time picker and the text
 * editor. The app reaches the pump asynchronously, so any check that needs a round trip waits with
 * runUntil or a fixed run instead of looking at once.
 */
package com.sysato.dosingpump;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.ModeSetActivity;
import com.sysato.dosingpump.activity.ui.SelectEditActivity;
import com.sysato.dosingpump.activity.ui.SelectTextActivity;
import com.sysato.dosingpump.activity.ui.SetPlanListActivity;
import com.sysato.dosingpump.start.Host;
import com.sysato.dosingpump.view.scrollpick.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The automatic tab (jobs 16–20): work mode, clock, automatic and custom plans, anti-interference delays. */
@RunWith(RobolectricTestRunner.class)
public class AutoModeTest extends Jobs {
	/**
	 * Polls until the view with this id shows exactly value, for up to 5000 ms. It returns false
	 * on timeout, so the caller's assertTrue fails instead of hanging.
	 */
	private boolean shows(String id, String value) {
		return host.runUntil(() -> value.equals(text(id)), 5000);
	}

	private void autoTab() {
		// Connects first, then gives the tab a second of looper time so the reads it starts on
		// opening can come back before a test clicks on.
		connect();
		host.click("tab_auto");
		host.run(1000);
	}

	/** The plan screen of pump p, once its read has come back. */
	private void planOf(int p) {
		autoTab();
		// Positions are zero-based, so planOf(1) opens the plan of pump 2.
		host.item("auto_mode_set_listview", p);
		assertTrue(host.current() instanceof ModeSetActivity);
		// Screens asserted right after this depend on the plan read having returned, which the 1.5
		// s run allows for.
		host.run(1500);
	}

	/** Opens the time picker, turns the hour wheel (and the minute wheel, if given) and submits. */
	private void pick(String layout, int hour, int... minute) {
		// The minute is optional. Left out, the minute wheel keeps its current position, so
		// picking hour 19 for a stop time that showed 59 minutes gives 19:59.
		host.click(layout);
		host.wheel("hour", hour);
		if (minute.length > 0) {
			host.wheel("minute", minute[0]);
		}
		host.tap("submit");
	}

	private void edit(String field, String value) {
		// Opens the field's editor, types the value and confirms it, returning to the screen the
		// field is on.
		host.click(field);
		host.text("edit_content", value);
		host.click("sure");
	}

	private String planTimes() {
		// Reads only the list's laid-out children, so entries outside the visible rows are not
		// included. The times are joined by single spaces, e.g. "08:00 20:00".
		ListView list = (ListView) host.find(Host.id("plan_list_listView"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((TextView) list.getChildAt(i).findViewById(R.id.time_text)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void choosingTheCustomModeWritesItWithTheClockAndReloadsThePlanList() {
		// Year 2000 is seeded so that finding the current year in register 152 afterwards proves
		// the clock was written and not left over.
		pump.setHolding(152, 2000);
		autoTab();
		host.click("planningModelLayout");
		// Position 1 of the mode chooser is the mode shown as "Programmed mode".
		host.item("recyclerView", 1);
		host.click("confirm");
		assertTrue(shows("planningModelText", "Programmed mode"));
		assertEquals(0x0201, pump.getHolding(148));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), pump.getHolding(152));
		// The bitwise AND is 1 only if both coils were set to 1.
		assertEquals(1, pump.getCoil(33) & pump.getCoil(34));
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ksp_f04a_plus", 0);
		// The chosen mode is also kept on the phone, under a key that ends in the device's serial
		// number.
		assertEquals(1, sp.getInt("auto_customB612345", -1));
		assertTrue(host.toasts.contains("Communication succeeded"));
		// the plan list got the MessageEvent: in custom mode its lists fold up
		assertEquals(View.GONE, host.current().findViewById(R.id.pump1_listview).getVisibility());
	}

	@Test
	public void syncTimeWritesThePhonesClock() {
		pump.setHolding(152, 2000);
		// A stale month is seeded as well, so the month check below shows it was overwritten.
		pump.setHolding(153, 13);
		autoTab();
		host.click("line_sync_time");
		Calendar now = Calendar.getInstance();
		assertTrue(host.runUntil(() -> pump.getHolding(152) == now.get(Calendar.YEAR), 3000));
		// Calendar.MONTH counts from 0, so the pump is expected to hold the month counted from 1.
		assertEquals(now.get(Calendar.MONTH) + 1, pump.getHolding(153));
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so the pump is expected to get 0 to 6.
		assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, pump.getHolding(158));
		assertTrue(host.runUntil(() -> host.toasts.contains("Time synchronised"), 3000));
	}

	@Test
	public void theLinkEndingAfterTheHomeScreenIsLeftIsNoCrash() {
		autoTab();
		host.back();
		assertTrue(host.current() instanceof EquipmentActivity);
		// Stopping the pump after going back makes the link fail while no tab screen is in front.
		// The test passes if running the looper for 1.5 s throws nothing.
		pump.stop();
		host.run(1500);
	}

	@Test
	public void automaticPlanOfPump2IsReadEditedAndSaved() {
		planOf(1);
		assertTrue(pump.getRequestLog().containsAll(Arrays.asList("1 29 1", "3 3 9", "3 165 10", "3 223 22")));
		assertEquals("08:00", text("start_time_txt"));
		host.click("start_timerange_layout");
		WheelView hours = (WheelView) host.tagged("hour");
		// Turning the wheel directly and then cancelling must leave the shown start time at 08:00.
		hours.setSelectedIndex(23);
		assertEquals("23", hours.getSelectedItem());
		host.tap("cancel");
		assertEquals("08:00", text("start_time_txt"));
		// Only the hour is picked here, so the start becomes 07:00 while the stop keeps its 59
		// minutes and becomes 19:59.
		pick("start_timerange_layout", 7);
		pick("stop_timerange_layout", 19);
		assertEquals("07:00", text("start_time_txt"));
		assertEquals("19:59", text("stop_time_txt"));
		host.click("toggleBtn");
		host.click("day_add_volume_layout");
		host.text("select_edittext", "36");
		host.click("confirm");
		assertEquals("36.0ml", text("day_add_volume"));
		host.click("work_time_layout"); // 07:00-19:59 is 13 hours: 1 or 13 doses
		host.item("recyclerView", 1);
		host.click("confirm");
		assertEquals("13", text("work_time"));
		host.click("work_mode_layout");
		host.item("recyclerView", 3);
		host.click("confirm");
		// Weekday positions 0 and 2 are shown one-based as "1/3/".
		host.click("week_select_layout");
		host.item("recyclerView", 0);
		host.item("recyclerView", 2);
		// The first btnSave closes the weekday chooser. The second, below, saves the whole plan
		// and leaves the plan screen.
		host.click("btnSave");
		assertEquals("1/3/", text("week_select"));
		host.click("btnSave");
		assertTrue(host.runUntil(() -> !(host.current() instanceof ModeSetActivity), 5000));
		assertTrue(host.toasts.contains("Saved"));
		// Times are packed with the hour in the high byte and the minute in the low byte: 07:00 is
		// 0x0700, and 19:59 is 0x13, 0x3B = 0x133B.
		assertEquals(0x0700, pump.getHolding(167));
		assertEquals(0x133B, pump.getHolding(168));
		assertEquals(0x4210, pump.getHolding(21)); // 36.0f
		assertEquals(13, pump.getHolding(33));
		assertEquals(4, pump.getHolding(3));
		// 5 is binary 101, the bits for days 1 and 3 chosen above.
		assertEquals(5, pump.getHolding(11));
		assertEquals(0, pump.getCoil(29));
		assertEquals(1, pump.getCoil(33));
		assertEquals(0x0800, pump.getHolding(165)); // pump 1 untouched
	}

	@Test
	public void dailyVolumeBelowHalfAMlADoseOrAbove65535IsRefused() {
		planOf(0);
		host.click("day_add_volume_layout"); // 4 doses a day
		// 1.9 ml over 4 doses is 0.475 ml a dose, below half a millilitre. 65536 is one past the
		// largest value 16 bits hold.
		host.text("select_edittext", "1.9");
		host.click("confirm");
		assertTrue(host.toasts.contains("The number is below the minimum"));
		host.text("select_edittext", "65536");
		host.click("confirm");
		assertTrue(host.toasts.contains("The number is out of range"));
		// A lone dot is no number, and the editor stays in front instead of returning to the plan
		// screen.
		host.text("select_edittext", ".");
		host.click("confirm");
		assertFalse(host.current() instanceof ModeSetActivity);
	}

	@Test
	@Config(qualifiers = "de")
	public void underACommaLocaleTheDailyVolumeAndDosesOpenTheirChoices() {
		planOf(0);
		assertTrue(text("day_add_volume").contains(","));
		host.click("day_add_volume_layout");
		assertTrue(host.current() instanceof SelectEditActivity);
		host.back();
		host.click("work_time_layout");
		assertTrue(host.current() instanceof SelectTextActivity);
	}

	@Test
	public void customPlanEntriesAreAddedEditedDeletedAndSaved() {
		// Custom mode is seeded on the pump before connecting, so the app stores it for this
		// device.
		pump.setHolding(148, 0x0201);
		autoTab();
		host.item("auto_mode_set_listview", 0);
		// the mode saved for this pump lays the screen out before the read comes back
		assertEquals(View.VISIBLE, host.find(Host.id("customize_plan_layout")).getVisibility());
		host.run(1500);
		// pump 2's first entry changes on the pump meanwhile: this pump's save leaves it as it is
		pump.setHolding(223, 0x0A00);
		host.click("customize_plan_layout");
		assertEquals("08:00 20:00", planTimes());
		// On the plan list, confirm adds a new entry.
		host.click("confirm");
		pick("time_set_layout", 8, 30);
		assertEquals("08:30", text("timetxt"));
		edit("volume_text", "15");
		host.click("btnSave");
		host.run(200);
		// The new 08:30 entry is listed in time order between the two existing ones.
		assertEquals("08:00 08:30 20:00", planTimes());
		// Position 2 is the 20:00 entry, which is deleted next.
		host.item("plan_list_listView", 2);
		host.click("btnDelete");
		host.item("plan_list_listView", 0);
		edit("volume_text", "12");
		host.click("btnSave");
		host.run(200);
		assertEquals("08:00 08:30", planTimes());
		host.click("btn_save");
		assertEquals("2", text("customize_plan_num"));
		// The two remaining entries, of 12 and 15 ml, add up to 27 ml a day.
		assertEquals("27ml", text("day_add_volume"));
		host.click("btnSave");
		assertTrue(host.runUntil(() -> !(host.current() instanceof ModeSetActivity), 5000));
		assertEquals(0x0201, pump.getHolding(148));
		// 0x081E is 08:30 (0x1E = 30), after 0x0800 for 08:00. Their volumes, 12 and 15, follow in
		// the same order.
		assertEquals(Arrays.asList(0x0800, 0x081E, 12, 15), Arrays.asList(pump.getHolding(175), pump.getHolding(176), pump.getHolding(199), pump.getHolding(200)));
		assertEquals(0x0A00, pump.getHolding(223));
	}

	@Test
	public void aTwentyFifthEntryAndATakenTimeAreRefused() {
		// The high byte 0x18 is 24, the number of entries seeded. Entry i is set to hour i (i <<
		// 8) with 5 ml, so the list is full.
		pump.setHolding(148, 0x1801);
		for (int i = 0; i < 24; i++) {
			pump.setHolding(175 + i, i << 8);
			pump.setHolding(199 + i, 5);
		}
		autoTab();
		host.item("auto_mode_set_listview", 0);
		host.run(1500);
		host.click("customize_plan_layout");
		// Adding a twenty-fifth entry is refused, and the app stays on the plan list.
		host.click("confirm");
		assertTrue(host.toasts.contains("No more plans can be added (at most 24)"));
		assertTrue(host.current() instanceof SetPlanListActivity);
		host.item("plan_list_listView", 0);
		// Entry 0 (00:00) is moved to 01:00, which entry 1 already holds, so its save is refused.
		pick("time_set_layout", 1, 0);
		host.click("btnSave");
		assertTrue(host.toasts.contains("A plan already exists at this time"));
		// The entry is then deleted and a new one is added at 02:00. That time clashes with entry
		// 2 and gets a different message.
		host.click("btnDelete");
		host.click("confirm");
		pick("time_set_layout", 2, 0);
		edit("volume_text", "5");
		host.click("btnSave");
		assertTrue(host.toasts.contains("Two plans have the same time"));
		// After deleting 00:00, the list starts with the untouched 01:00 and 02:00 entries, so
		// neither refusal changed it.
		assertTrue(planTimes().startsWith("01:00 02:00"));
	}

	@Test
	public void antiInterferenceDelaysOver55MinutesAreRefusedAndUpTo55Saved() {
		autoTab();
		pump.setHolding(107, 0); // changed on the pump since the app read it
		host.click("prevent_antichemical_set_layout");
		// Opening the screen reads the delays again, after register 107 was zeroed on the pump.
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("3 106 4"), 3000));
		host.run(500);
		edit("prevent_anti_time", "46");
		host.click("btnSave");
		assertTrue(host.toasts.contains("The four times together may not exceed 55 minutes"));
		// The refused save writes nothing, so register 106 keeps its earlier value.
		assertEquals(5, pump.getHolding(106));
		edit("prevent_anti_time", "45");
		host.click("btnSave");
		assertTrue(host.runUntil(() -> host.toasts.contains("Saved"), 3000));
		assertEquals(45, pump.getHolding(106));
		// 107 stays at the 0 read on opening, so the save writes what the screen read, not older
		// values.
		assertEquals(0, pump.getHolding(107));
		assertEquals(1, pump.getCoil(34));
	}
}
