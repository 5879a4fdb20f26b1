/*
 * Checks two app rules without a pump: version strings compare part by part as numbers, and the
 * temperature entry screen filters what is typed.
 */
package com.sysato.dosingpump;

import android.content.Intent;
import android.widget.EditText;

import com.sysato.dosingpump.activity.ui.SelectEditActivity;
import com.sysato.dosingpump.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void versionsCompareNumericallyPartByPart() {
		// Compared as numbers, 11 > 9 makes "1.1.11" the newer, where a text comparison would rank
		// it older.
		assertEquals(1, AppUtil.compareVersion("1.1.11", "1.1.9"));
		assertEquals(-1, AppUtil.compareVersion("1.1.11", "1.2.0"));
		assertEquals(0, AppUtil.compareVersion("1.1.11", "1.1.11"));
	}

	/** A temperature entry keeps only what a number may hold, and the field settles on it. */
	@Test
	public void temperatureEntryDropsLettersAndSettles() {
		// The extras open the entry screen as for a maximum temperature.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectEditActivity.class)
				.putExtra("only_time", 4).putExtra("select_title", "max");
		SelectEditActivity screen = Robolectric.buildActivity(SelectEditActivity.class, intent).setup().get();
		EditText field = screen.findViewById(R.id.select_edittext);
		field.setText("-5a.5°");
		// The letter and the degree sign are dropped from "-5a.5°", leaving "-5.5".
		assertEquals("-5.5", field.getText().toString());
	}
}
