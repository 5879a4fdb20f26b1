package com.sysato.dosingpump.fragment;

import android.support.v4.app.Fragment;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sysato.dosingpump.Jobs;
import com.sysato.dosingpump.activity.ui.HomeActivity;
import com.sysato.dosingpump.activity.ui.SelectEditActivity;
import com.sysato.dosingpump.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 23, 24: the temperature page of the fourth tab (its chart reads the app's own series) and its settings. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureTest extends Jobs {

	/**
	 * Waiting for "2 0 4", then 300 ms more, lets the tab's reads finish before its second sub-tab
	 * is chosen.
	 */
	private TemperatureFragment temperature() {
		HomeActivity home = connect();
		host.click("tab_temp");
		assertTrue(host.runUntil(() -> pump.getRequestLog().contains("2 0 4"), 10000));
		host.run(300);
		host.child("sensor_status_tablayout", 1);
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof SensorStateFragment) {
				return ((SensorStateFragment) f).temperatureFragment;
			}
		}
		throw new AssertionError("no temperature page");
	}

	@Test
	public void theTabShowsTheLiveValueTheLimitsAndTheHourlyChartAndATapReadsItAgain() {
		pump.setInput(0, 760);
		pump.setHolding(146, 600);
		pump.setHolding(147, 800);
		for (int h = 0; h < 24; h++) {
			// Hour h reads input 4 + h, so hour 0 is input 4 and hour 23 is input 27; 600 + 10h
			// shows as 10 + h.
			pump.setInput(4 + h, 600 + 10 * h);
		}
		TemperatureFragment f = temperature();
		assertEquals("26.0", text("realtime_tempeature"));
		assertEquals("30.0", text("max_tempeature"));
		assertEquals("10.0", text("min_tempeature"));
		assertEquals("Temperature trend (°C)", text("temp_unit_txt"));
		assertTrue(((ToggleButton) host.find(Host.id("toggleBtn"))).isChecked());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Only hours up to the current one are plotted: at hour 14 the series holds 15 points.
		assertEquals(hour + 1, f.xySeriesActive.getItemCount());
		assertEquals(10.0 + hour, f.xySeriesActive.getY(hour), 0.01);

		pump.setInput(0, 800);
		pump.setInput(4 + hour, 900);
		pump.clearRequestLog();
		host.child("ll_temp_chart", 0);
		assertTrue(host.runUntil(() -> text("realtime_tempeature").equals("30.0"), 10000));
		// The tap reads inputs 0 to 21 and 22 to 27, covering the live value and all 24 hourly
		// inputs.
		assertTrue(pump.getRequestLog().containsAll(Arrays.asList("4 0 22", "4 22 6")));
		// Input 900 gives (900 − 500) / 10 = 40.0.
		assertEquals(40.0, f.xySeriesActive.getY(hour), 0.01);
	}

	@Test
	public void readingsBelowTheLowLimitStayOnTheChart() {
		pump.setHolding(146, 600);
		for (int h = 0; h < 24; h++) {
			pump.setInput(4 + h, 400);
		}
		TemperatureFragment f = temperature();
		// Input 400 gives −10.0, below the 10.0 low limit; the axis starts 5 below it, at −15.
		assertEquals(-10.0, f.xySeriesActive.getY(0), 0.01);
		assertEquals(-15.0, f.mRenderer.getYAxisMin(), 0.01);
	}

	@Test
	public void settingsWriteTheAlarmLimitsAndOffsetAndThePageRedrawsInFahrenheit() {
		temperature();
		host.click("temperature_alarm_set_layout");
		host.click("display_unit_layout");
		host.child("recyclerView", 1);
		host.click("confirm");
		host.click("toggleBtn");
		enter("max_temp_layout", "104");
		enter("min_temp_layout", "50");
		enter("calibration_value_layout", "1.8"); // an offset: 1.8℉ is 1.0℃
		pump.clearRequestLog();
		host.click("btnSave");
		assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 10000));
		// These are the Modbus writes: a single coil, a single register, holdings 146 and 147
		// together, and coils 33 and 34 together.
		assertTrue(pump.getRequestLog().containsAll(Arrays.asList("5 46 1", "6 131 1", "16 146 2", "15 33 2")));
		assertEquals(0, pump.getCoil(46));
		// A 1.0 ℃ offset is stored as 500 + 10 × 1.0 = 510; 50 ℉ = 10 ℃ gives 600, and 104 ℉ = 40
		// ℃ gives 900.
		assertEquals(510, pump.getHolding(131));
		assertEquals(600, pump.getHolding(146));
		assertEquals(900, pump.getHolding(147));
		assertEquals("104.0", text("max_tempeature"));
		assertEquals("50.0", text("min_tempeature"));
		assertEquals("77.4", text("realtime_tempeature"));
		assertEquals("Temperature trend (°F)", text("temp_unit_txt"));
		assertFalse(((ToggleButton) host.find(Host.id("toggleBtn"))).isChecked());
	}

	@Test
	public void aLimitTypedInFahrenheitIsStoredAsItsCelsiusValueAndTheOthersStayAsRead() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ksp_f04a_plus", 0).edit()
				.putInt("sp_temperature_dismodeB612345", 1).apply();
		pump.setHolding(146, 803); // 30.3℃
		temperature();
		host.click("temperature_alarm_set_layout");
		assertEquals("0.0℉", text("calibration_time_txt"));
		enter("max_temp_layout", "104");
		host.click("btnSave");
		assertTrue(host.runUntil(() -> host.current() instanceof HomeActivity, 10000));
		// Only the edited high limit is converted; the low limit keeps its raw 803 and the zero
		// offset its 500, though both were shown in Fahrenheit.
		assertEquals(900, pump.getHolding(147));
		assertEquals(803, pump.getHolding(146));
		assertEquals(500, pump.getHolding(131));
	}

	@Test
	public void aHighLimitBelowTheLowLimitIsRefused() {
		temperature();
		host.click("temperature_alarm_set_layout");
		enter("max_temp_layout", "10");
		assertTrue(host.current() instanceof SelectEditActivity);
		assertTrue(host.toasts.contains("The high limit cannot be below the low limit"));
	}
}
