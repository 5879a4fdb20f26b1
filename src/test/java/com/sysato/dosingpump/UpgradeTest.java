package com.sysato.dosingpump;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.sysato.dosingpump.activity.ui.BackupDataActivity;
import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.activity.ui.UpgradeActivity;
import com.sysato.dosingpump.start.Host;
import com.sysato.dosingpump.util.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Firmware upgrade (XMODEM through the boot loader), backup and restore, the upgrade entry's network gate. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends Jobs {
	private final Context app = RuntimeEnvironment.getApplication();

	/** The upgrade screen, as the device list's popup opens it on the pump's own network. */
	private UpgradeActivity upgradeScreen() {
		return (UpgradeActivity) host.start(new Intent(app, UpgradeActivity.class), -1);
	}

	/** Picks the model, presses upgrade; returns every percentage the screen showed, once it shows 100%. */
	private List<String> upgrade(String model) {
		// The watcher is added before the clicks so no percentage is missed; each text change is
		// kept in order, repeats included.
		List<String> seen = new ArrayList<>();
		TextView percent = (TextView) host.find(Host.id("pecent_txt"));
		percent.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
			public void onTextChanged(CharSequence s, int a, int b, int c) { }
			public void afterTextChanged(Editable s) { seen.add(s.toString()); }
		});
		host.click(model);
		host.click("btnUpgrade");
		// The seen list is the failure message, so a stalled upgrade shows how far it got.
		assertTrue(seen.toString(), host.runUntil(() -> seen.contains("100%"), 20000));
		return seen;
	}

	/** The asset padded with 0x1A to whole 128-byte blocks, as XMODEM carries it. */
	private byte[] padded(String asset) throws Exception {
		try (InputStream in = app.getAssets().open(asset)) {
			// available() is taken as the whole asset's length, and the next assert checks that by
			// reading it all in one call.
			byte[] b = new byte[in.available()];
			assertEquals(b.length, in.read(b));
			// Rounds up to whole blocks: a 130-byte asset becomes 256 bytes, with bytes 130 to 255
			// set to 0x1A.
			byte[] p = Arrays.copyOf(b, (b.length + 127) / 128 * 128);
			Arrays.fill(p, b.length, p.length, (byte) 0x1A);
			return p;
		}
	}

	@Test
	public void upgradeSendsTheImageAndReadsItBack() throws Exception {
		upgradeScreen();
		List<String> seen = upgrade("x4_plus_layout");
		// 50% must appear after the first entry and before 99%, so progress passes through it
		// mid-upgrade.
		assertTrue(seen.toString(), seen.indexOf("50%") > 0 && seen.indexOf("50%") < seen.indexOf("99%"));
		byte[] image = padded("X4P_1.1.13_EN.bin");
		// The boot loader's commands in order; the image must reach both the pump and a same-named
		// file in external storage.
		assertEquals(Arrays.asList("", "I1000,3d0", "S1000,200", "R1000,200", "G1000", "G1000"), pump.getBootLog());
		assertArrayEquals(image, pump.getStoredImage());
		assertArrayEquals(image, Files.readAllBytes(new java.io.File(Environment.getExternalStorageDirectory(), "X4P_1.1.13_EN.bin").toPath()));
	}

	@Test
	public void aNakedBlockIsSentAgainAndABadBlockIsRefused() throws Exception {
		// Faults are injected into the XMODEM transfer, yet the stored image must still match in
		// full.
		pump.setXmodemFaults(2, 2);
		upgradeScreen();
		upgrade("x4_layout");
		byte[] image = padded("X4_1.1.14_EN.bin");
		assertArrayEquals(image, pump.getStoredImage());
		assertArrayEquals(image, Files.readAllBytes(new java.io.File(Environment.getExternalStorageDirectory(), "X4_1.1.14_EN.bin").toPath()));
	}

	@Test
	public void aCorruptReadBackIsNotConfirmed() {
		pump.setFlashFault(300);
		upgradeScreen();
		host.click("x4_layout");
		host.click("btnUpgrade");
		String failed = app.getString(R.string.upgrade_failed);
		// Waits for either the failure toast or a go command, so a confirmed corrupt image also
		// ends the wait and then fails the next assert.
		host.runUntil(() -> host.toasts.contains(failed) || pump.getBootLog().contains("G1000"), 20000);
		// The log stops at the read-back: no G command follows a read-back that differs.
		assertEquals(Arrays.asList("", "I1000,3d0", "S1000,180", "R1000,180"), pump.getBootLog());
		assertTrue(host.toasts.contains(failed));
		assertTrue(host.find(Host.id("btnUpgrade")).isClickable());
	}

	@Test
	public void aLinkLostOrRefusedIsReportedAndTheUpgradeCanStartAgain() throws Exception {
		pump.setResetOn("I");
		upgradeScreen();
		host.click("x4_layout");
		host.click("btnUpgrade");
		String failed = app.getString(R.string.upgrade_failed);
		assertTrue(host.runUntil(() -> host.toasts.contains(failed), 10000));
		assertTrue(host.find(Host.id("btnUpgrade")).isClickable());
		// With no pump listening, the refused connection is told the same way; with the pump back, it connects again.
		Host.stopPump();
		host.toasts.clear();
		host.click("btnUpgrade");
		assertTrue(host.runUntil(() -> host.toasts.contains(failed), 10000));
		pump = Host.freshPump();
		host.click("btnUpgrade");
		assertTrue(host.runUntil(() -> pump.getBootLog().contains("I1000,3d0"), 10000));
	}

	@Test
	public void offThePumpsNetworkTheUpgradeDoesNotOpen() {
		deviceList();
		host.click("teach_content");
		host.click("pop_upgrade_firmware");
		assertTrue(host.current() instanceof EquipmentActivity);
		assertTrue(host.toasts.contains(app.getString(R.string.upgrade_need_direct_connection)));
	}

	@Test
	public void backupThenRestoreWritesTheStoredRegistersBack() throws Exception {
		pump.setCoil(0, 1);
		pump.setCoil(40, 1);
		pump.setHolding(0, 3);
		pump.setHolding(300, 1234);
		pump.setHolding(366, 42);
		// Snapshots coils 0 to 45 and holdings 0 to 366 before backup; these are the values
		// restore must write back.
		int[] coils = new int[46], holds = new int[367];
		Arrays.setAll(coils, pump::getCoil);
		Arrays.setAll(holds, pump::getHolding);
		host.start(new Intent(app, BackupDataActivity.class), -1);
		host.click("backup_data_btn");
		assertTrue(host.runUntil(() -> host.current() instanceof UpgradeActivity, 20000));
		// Backup keeps its rows in SQLite under the pump's serial, and the screen moves on to
		// upgrade once done.
		assertEquals(486, DatabaseUtils.queryNumEntries(new SQLiteHelper(app).getReadableDatabase(), SQLiteHelper.table_name, "sn=?", new String[]{"B612345"}));

		pump = Host.freshPump(); // the pump comes back with its start values (as after an upgrade), and is read again
		connect();
		assertEquals(0, pump.getHolding(300));
		upgradeScreen();
		host.click("btn_data_recovery");
		assertTrue(host.runUntil(() -> host.toasts.contains(app.getString(R.string.data_recovery_success)), 30000));
		assertTrue("success only once the last write is answered", pump.getRequestLog().contains("2 0 4"));
		coils[33] = coils[34] = 1; // the apply flags, set with the restore
		int[] coilsNow = new int[46], holdsNow = new int[367];
		Arrays.setAll(coilsNow, pump::getCoil);
		Arrays.setAll(holdsNow, pump::getHolding);
		assertArrayEquals(coils, coilsNow);
		assertArrayEquals(holds, holdsNow);
	}

	@Test
	public void restoreWithoutABackupWritesNothing() {
		pump.setInput(34, 999); // a pump with no backup
		upgradeScreen();
		// Cleared after the screen opens, so only the restore press's requests are counted.
		pump.clearRequestLog();
		host.click("btn_data_recovery");
		String none = app.getString(R.string.no_backup_data);
		assertTrue(host.runUntil(() -> host.toasts.contains(none), 10000));
		// A further 500 ms lets any late write show up before the log is checked to hold just one
		// read.
		host.run(500);
		assertEquals(Arrays.asList("4 33 3"), pump.getRequestLog());
	}
}
