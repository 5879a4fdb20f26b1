/*
 * Inflates every file under src/main/res/layout, a path taken relative to the test's working
 * directory, inside a bare activity given the app's theme.
 */
package com.sysato.dosingpump;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/** Every layout of the app inflates in the app's theme, with the views and resources it refers to. */
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		activity.setTheme(R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (String file : new File("src/main/res/layout").list()) {
			String name = file.replace(".xml", "");
			try {
				// Each file name is looked up as a field of R.layout by reflection. Inflating
				// against a LinearLayout parent without attaching gives each root real layout
				// params.
				assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new LinearLayout(activity), false));
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + name, e);
			}
		}
	}
}
