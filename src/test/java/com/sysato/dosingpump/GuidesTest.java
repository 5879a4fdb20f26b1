/*
 * Drives the device list screen to check three flows: the teach icon leads to a model's manual
 * shown in PdfActivity, the help icon opens the agreement and the privacy policy as local HTML
 * assets in a WebView, and two back presses inside the exit window kill the app's process. Jobs
 * supplies the per-test pump and host and the teardown; each test starts EquipmentActivity by name
 * through Host.
 */
package com.sysato.dosingpump;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.os.SystemClock;
import android.webkit.WebView;

import com.sysato.dosingpump.activity.PdfActivity;
import com.sysato.dosingpump.activity.UserProtocolActivity;
import com.sysato.dosingpump.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list's guides, manuals, agreements and its double-back exit (English). */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest extends Jobs {
	/** What the view draws (the PDF view shows its document and page count as drawn text). */
	static String drawn(Host host, String id) {
		// The 400 by 400 bitmap only gives the Canvas a surface; the text checked later comes from
		// Robolectric's canvas shadow, which records each drawText call rather than pixels.
		Canvas c = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		host.find(Host.id(id)).draw(c);
		StringBuilder sb = new StringBuilder();
		// Joins every recorded text event in draw order, one per line, so callers can search the
		// whole result with contains wherever on the view each string was drawn.
		for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) {
			sb.append(shadowOf(c).getDrawnTextEvent(i).text).append('\n');
		}
		return sb.toString();
	}

	static String page(Host host) {
		// The WebView shadow records the last URL handed to the view, so this returns the most
		// recent page load of whichever activity is current, without rendering anything.
		return shadowOf((WebView) host.find(Host.id("web_view"))).getLastLoadedUrl();
	}

	@Test
	public void teachIconOpensAModelsManualWithItsPageCount() throws Exception {
		host.start("EquipmentActivity");
		host.click("teach_content");
		host.click("pop_instruction");
		// The manual row exists only after a model is picked in the instruction popup; its label
		// is checked before it is tapped.
		host.click("x4_plus_layout");
		assertTrue(host.screen().contains("[product_manual_txt] X4 Plus Operating instructions"));
		host.click("product_manual_layout");
		assertTrue(host.current() instanceof PdfActivity);
		String shown = drawn(host, "pdfview");
		// Passing everything drawn as the message shows the full text when either the file name or
		// the page count is missing.
		assertTrue(shown, shown.contains("X4 Plus user manual V1.0(en).pdf") && shown.contains("page 1 / 1"));
	}

	@Test
	public void helpIconShowsTheAgreementAndThePrivacyPolicy() throws Exception {
		host.start("EquipmentActivity");
		host.click("iv_help");
		host.click("rl_user_protocol");
		assertTrue(host.current() instanceof UserProtocolActivity);
		assertEquals("file:///android_asset/Dosing_Pump_User_Use_Agreement.html", page(host));
		// After going back, the privacy row's screen is checked by its toolbar title and its
		// loaded asset; page(host) looks up web_view in the new current activity.
		host.click("iv_back");
		host.click("rl_privacy_policy");
		assertTrue(host.screen().contains("[maintoolbar_title] Privacy policy"));
		assertEquals("file:///android_asset/DosingPumpPrivacyPolicy.html", page(host));
	}

	@Test
	public void backTwiceWithinTwoSecondsEndsTheApp() throws Exception {
		host.start("EquipmentActivity");
		host.key("BACK");
		assertTrue(host.screen().contains("toast: Press back again to exit"));
		// The exit window is timed from here on the uptime clock; the wait runs until 2100 ms have
		// passed, 100 ms past the two-second window, so the next press counts as a first press
		// again.
		long pressed = SystemClock.uptimeMillis();
		host.runUntil(() -> SystemClock.uptimeMillis() > pressed + 2100, 10000);
		host.key("BACK");
		// ShadowProcess records kill requests by pid, so this checks whether the app asked to kill
		// its own process.
		assertFalse("a press after the 2 s window only warns again", ShadowProcess.wasKilled(Process.myPid()));
		// No time passes after the renewed warning, so this press falls inside the window and ends
		// the process.
		host.key("BACK");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
