/*
 * Runs the privacy dialog and a manual with the zh qualifier, checking the Chinese link texts, the
 * page a link opens and the choice the dialog stores. privacyDialogShown scans the dialogs
 * Robolectric recorded as shown and counts only a PrivacyPolicyDialog that is still showing, so
 * one dismissed earlier does not count. The "privacy" flag is read with opposite defaults in the
 * two dialog tests, so each assertion holds only if the flag was really written.
 */
package com.sysato.dosingpump;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.start.Host;
import com.sysato.dosingpump.view.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device list, agreements and manuals under a Chinese locale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class ChineseLocaleTest extends Jobs {
	/**
	 * This is the same preferences file the other tests read for the stored device data.
	 */
	private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ksp_f04a_plus", 0);

	private static boolean privacyDialogShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof PrivacyPolicyDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void privacyDialogLinksTheAgreementAndAgreeIsRemembered() throws Exception {
		host.start("EquipmentActivity");
		assertTrue(privacyDialogShown());
		Spanned text = (Spanned) ((TextView) host.find(Host.id("tv_privacy"))).getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// The first link is the user service agreement and the second the privacy policy, in that
		// order.
		assertEquals("《加药泵用户服务协议书》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		assertEquals("《用户隐私保护政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
		host.span("tv_privacy", 0);
		// Tapping the first link opens the Chinese user agreement from the app's assets.
		assertEquals("file:///android_asset/Dosing_Pump_User_Use_Agreement_Chinese.html", GuidesTest.page(host));
		host.click("iv_back");
		host.click("tv_agree");
		assertFalse(sp.getBoolean("privacy", true));
		assertFalse(privacyDialogShown());
		// Starting the list again after agreeing must not bring the dialog back.
		host.start("EquipmentActivity");
		assertFalse("not shown again", privacyDialogShown());
	}

	@Test
	public void privacyDialogLaterEndsTheApp() throws Exception {
		EquipmentActivity list = (EquipmentActivity) host.start("EquipmentActivity");
		host.click("tv_later");
		// Either state shows the list was ended by the dialog's later button.
		assertTrue(list.isFinishing() || list.isDestroyed());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(sp.getBoolean("privacy", false));
	}

	@Test
	public void manualOpensInChinese() throws Exception {
		host.start("UseGuidanceListActivity");
		host.click("f4_layout");
		host.click("quick_start_guide_layout");
		// The quick start guide drawn must be the Chinese edition of the file.
		assertTrue(GuidesTest.drawn(host, "pdfview").contains("F4 quick start guide(zh).pdf"));
	}
}
