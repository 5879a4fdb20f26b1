/*
 * Opens the fourth tab against a simulated pump with seeded volume and level registers, then
 * checks the bottle tiles of the grid and the setup screen one tile opens. bottles() clears the
 * request log before opening the tab, so a read found in the log afterwards came from the tab.
 * view() asks the grid's adapter for a fresh tile, which lets rows outside the small screen be
 * checked too. After a save, the tests wait for the grid to reload and then check the tiles and
 * the registers together.
 */
package com.sysato.dosingpump;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.activity.ui.SelectEditActivity;
import com.sysato.dosingpump.activity.ui.SolventBottleSetActivity;
import com.sysato.dosingpump.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 21, 22: the bottle tiles of the fourth tab and the bottle setup they open. */
@RunWith(RobolectricTestRunner.class)
public class BottlesTest extends Jobs {

	/** Connects, opens the fourth tab and waits for the grid's read of the levels. */
	private void bottles() {
		connect();
		// Cleared first, so that "2 0 4" in the log can only come from the tab opened next.
		pump.clearRequestLog();
		host.click("tab_temp");
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("2 0 4"), 10000));
		host.run(300);
	}

	private String tile(int p, String id) {
		return view(p, id).getText().toString();
	}

	/** The tile as the grid's own adapter draws it (a small screen here shows only the first row). */
	private TextView view(int p, String id) {
		GridView grid = (GridView) host.find(Host.id("gridview"));
		// Passing null as convertView makes the adapter build a new tile from its current data
		// instead of reusing one on screen.
		return grid.getAdapter().getView(p, null, grid).findViewById(Host.id(id));
	}

	@Test
	public void tilesShowThePumpsLevelsAndDaysLeftAndReloadWhenShown() {
		// Volumes are held in tenths of a millilitre: 5000 shows as 500.0ml full, 1000 as 100.0ml
		// left, and the ratio as 20.0%.
		pump.setHolding(64, 5000);
		pump.setHolding(70, 1000);
		pump.setHolding(21, 0);
		pump.setHolding(4, 4);
		pump.setHolding(12, 0x07);
		bottles();
		assertTrue(pump.getRequestLog().containsAll(java.util.Arrays.asList("3 64 11", "3 0 4")));
		assertEquals("500.0ml", tile(0, "all_volume"));
		assertEquals("100.0ml", tile(0, "txt_surplus"));
		assertEquals("20.0%", tile(0, "liquid_percent"));
		assertEquals("1 days", tile(0, "could_use_days"));
		// One day left is drawn in red, while tile 3 with 8 days is not.
		assertEquals(Color.RED, view(0, "could_use_days").getCurrentTextColor());
		assertEquals("Not used", tile(1, "could_use_days"));
		assertEquals("18 days", tile(2, "could_use_days"));
		assertEquals("8 days", tile(3, "could_use_days"));
		assertTrue(view(3, "could_use_days").getCurrentTextColor() != Color.RED);

		// Switching the sub-tab away and back must read the levels again. The new 2500 tenths then
		// shows as 250.0ml on tile 3.
		pump.setHolding(73, 2500);
		pump.clearRequestLog();
		host.child("sensor_status_tablayout", 1);
		host.child("sensor_status_tablayout", 0);
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("2 0 4") && tile(3, "txt_surplus").equals("250.0ml"), 5000));
	}

	@Test
	public void bottleSetupFillsTheBottleNamesThePumpAndArmsTheLevelAlarm() {
		pump.setDiscrete(1, 1);
		pump.setHolding(71, 2000);
		bottles();
		pump.setHolding(65, 3000); // changed on the pump since the grid read it
		host.item("gridview", 1);
		assertTrue(host.current() instanceof SolventBottleSetActivity);
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("3 71 1"), 5000));
		host.run(300);
		// The setup shows the 3000 tenths it just read (300.0ml), not the value the grid read
		// earlier.
		assertEquals("300.0ml", text("all_volume_txt"));
		// 500.5 ml is stored as 5005 tenths, both as the bottle volume and as what is left, as
		// checked below.
		enter("all_volume_layout", "500.5");
		enter("reagent_bottle_layout", "KH buffer");
		host.click("toggleBtn");
		pump.clearRequestLog();
		host.click("btnSave");
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("3 64 11") && tile(1, "all_volume").equals("500.5ml"), 10000));
		assertEquals(5005, pump.getHolding(65));
		assertEquals(5005, pump.getHolding(71));
		assertTrue(pump.getRequestLog().containsAll(java.util.Arrays.asList("6 65 1", "6 71 1", "5 34 1", "3 64 11")));
		assertEquals("KH buffer", tile(1, "pump_name"));
		// With the volume and the level both at 5005, the level is 100.0%.
		assertEquals("100.0%", tile(1, "liquid_percent"));
		// This checks the grid's own laid-out child rather than a fresh adapter tile.
		assertTrue(((TextView) ((GridView) host.find(Host.id("gridview"))).getChildAt(1).findViewById(Host.id("could_use_days"))).getCurrentTextColor() != Color.RED);
		// The alarm switched on for bottle 1 shows only on that tile.
		assertEquals(View.VISIBLE, view(1, "liquid_alarm").getVisibility());
		assertEquals(View.GONE, view(0, "liquid_alarm").getVisibility());
		host.click("tab_manual");
		assertTrue(host.screen().contains("KH buffer"));
	}

	@Test
	public void aVolumeAboveTheRegisterRangeIsRefused() {
		bottles();
		host.item("gridview", 0);
		// 6553.6 ml would be 65536 tenths, one past the 16-bit range, so the editor stays open and
		// shows a message.
		enter("all_volume_layout", "6553.6");
		assertTrue(host.current() instanceof SelectEditActivity);
		assertTrue(host.toasts.contains("The volume is too large"));
		host.text("select_edittext", ".");
		host.click("confirm");
		assertTrue(host.current() instanceof SelectEditActivity);
	}

	@Test
	public void theLinkEndingAfterTheHomeScreenIsLeftIsNoCrash() {
		bottles();
		host.back();
		assertTrue(host.current() instanceof EquipmentActivity);
		pump.stop();
		host.run(1500);
	}

	@Test
	public void theB8HasNoLevelAlarmAndNoTemperature() {
		// With the B8 model, the setup has no level alarm and the temperature sub-tab shows only
		// its notice.
		pump.setModel("B8");
		bottles();
		host.item("gridview", 0);
		assertEquals(View.GONE, host.find(Host.id("liquid_level_layout")).getVisibility());
		host.back();
		host.child("sensor_status_tablayout", 1);
		assertEquals(View.VISIBLE, host.find(Host.id("not_show_temp_txt")).getVisibility());
		assertEquals(View.GONE, host.find(Host.id("show_temp_layout")).getVisibility());
		// Because the log was cleared before the tab opened, this read is absent only if neither
		// screen asked for it.
		assertFalse(pump.getRequestLog().contains("4 0 22"));
	}
}
