package com.sysato.dosingpump.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sysato.dosingpump.view.scrollpick.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pumpstandin.PumpStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, which stands in for Android here: gives the phone a Wi-Fi
 * address on this machine's loopback, starts the activities that the app asks for (and hands results back),
 * runs the main looper in step with real time (the app's sockets and threads are real), and shows what a screen
 * holds. Used by the README's start and by the tests.
 */
public class Host {
	public static final String WIFI_IP = "127.0.0.2";
	private static PumpStandIn pump;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private int toastsSeen;
	/** The toasts shown since the last {@link #screen()}. */
	public final List<String> toasts = new ArrayList<>();

	/** The pump stand-in on 127.0.0.1:8899, started once for this process unless one already listens there. */
	public static synchronized PumpStandIn pump() throws java.io.IOException {
		if (pump == null && portFree()) {
			pump = PumpStandIn.start("127.0.0.1", 8899, 48899);
		}
		return pump;
	}

	/** A new pump stand-in with its start values, in place of the one running. */
	public static synchronized PumpStandIn freshPump() throws java.io.IOException {
		stopPump();
		return pump();
	}

	public static synchronized void stopPump() {
		if (pump != null) {
			pump.stop();
			pump = null;
		}
	}

	private static boolean portFree() {
		try (ServerSocket s = new ServerSocket(8899, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Phone on Wi-Fi at {@link #WIFI_IP} (SSID "HomeWiFi"), the pump's address saved as SmartLink would, the clock at this machine's time. */
	public Host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone's clock shows this machine's time (Robolectric's starts near 1970).
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(WIFI_IP));
		shadowOf(info).setSSID("HomeWiFi");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		app.getSharedPreferences("ksp_f04a_plus", Context.MODE_PRIVATE).edit()
				.putString("sp_net_ip", "127.0.0.1").putInt("sp_net_port", 8899).apply();
	}

	/** Starts the activity that the manifest names as launcher, through its MAIN/LAUNCHER intent. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(main, -1);
	}

	public Activity start(Intent intent, int requestCode) {
		Activity top = current();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
		if (top != null) {
			stackTop().pause();
		}
		stack.add(c);
		requestCodes.add(requestCode);
		c.setup();
		if (top != null && !top.isFinishing()) {
			stack.get(stack.size() - 2).stop();
		}
		return c.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> stackTop() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : stackTop().get();
	}

	/** Lets the given real time pass, running the main looper every 10 ms and following activity starts and ends. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (ShadowToast.shownToastCount() != toastsSeen) {
				toastsSeen = ShadowToast.shownToastCount();
				toasts.add(ShadowToast.getTextOfLatestToast());
			}
			follow();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds, for at most the given real time; returns whether it held. */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(20);
		}
		return true;
	}

	private void follow() {
		Activity top = current();
		ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
		if (next != null) {
			start(next.intent, next.requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				finish(i);
			}
		}
	}

	private void finish(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		boolean wasTop = i == stack.size();
		Activity a = c.get();
		if (wasTop) {
			c.pause();
		}
		c.stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stackTop();
			if (requestCode >= 0) {
				shadowOf(below.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			below.restart().resume();
		}
	}

	/** Ends every activity on the stack, top first, as leaving the app does. */
	public void finishAll() {
		for (boolean top = true; !stack.isEmpty(); top = false) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			requestCodes.remove(requestCodes.size() - 1);
			c.get().finish();
			if (top) {
				c.pause();
			}
			c.stop().destroy();
		}
	}

	/** The view with this id: in the newest showing dialog, then the popup window, then the current activity (a shown one first). */
	public View find(int id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && d.getWindow() != null && d.findViewById(id) != null) {
				return d.findViewById(id);
			}
		}
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p != null && p.isShowing() && p.getContentView().findViewById(id) != null) {
			return p.getContentView().findViewById(id);
		}
		if (current() == null) {
			return null;
		}
		View shown = shown(current().getWindow().getDecorView(), id);
		return shown != null ? shown : current().findViewById(id);
	}

	/** The first view with this id that is shown (a hidden fragment's views are not). */
	private static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static int id(String name) {
		Context c = RuntimeEnvironment.getApplication();
		return c.getResources().getIdentifier(name, "id", c.getPackageName());
	}

	public void click(String idName) {
		View v = find(id(idName));
		if (v == null) {
			throw new IllegalStateException("no view " + idName + " on " + current());
		}
		v.performClick();
		run(100);
	}

	public void item(String idName, int position) {
		if (find(id(idName)) instanceof RecyclerView) {
			RecyclerView rows = (RecyclerView) find(id(idName));
			rows.scrollToPosition(position);
			run(20);
			rows.findViewHolderForAdapterPosition(position).itemView.performClick();
			run(100);
			return;
		}
		AdapterView<?> list = (AdapterView<?>) find(id(idName));
		list.measure(0, 0);
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		if (!list.performItemClick(child, position, list.getItemIdAtPosition(position))) {
			child.performClick(); // a row that listens for clicks itself
		}
		run(100);
	}

	/** The view with this tag in the newest showing dialog (views built in code, e.g. the time picker's). */
	public View tagged(String tag) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView().findViewWithTag(tag) != null) {
				return d.getWindow().getDecorView().findViewWithTag(tag);
			}
		}
		throw new IllegalStateException("no view tagged " + tag + " in a showing dialog");
	}

	public void tap(String tag) {
		tagged(tag).performClick();
		run(100);
	}

	/** Turns the wheel with this tag to the item at index (counted from the wheel's first item). */
	public void wheel(String tag, int index) {
		((WheelView) tagged(tag)).setSelectedIndex(index);
	}

	/** Taps the position-th child of a view group: a TabLayout's tab, or a view added in code (the chart). */
	public void child(String idName, int position) {
		View v = find(id(idName));
		if (v instanceof TabLayout) {
			((TabLayout) v).getTabAt(position).select();
		} else {
			((ViewGroup) v).getChildAt(position).performClick();
		}
		run(100);
	}

	public void text(String idName, String value) {
		((TextView) find(id(idName))).setText(value);
	}

	public void back() {
		current().onBackPressed();
		run(100);
	}

	/** Starts an activity by its intent, as the host would (an activity of the manifest, by its simple class name). */
	public Activity start(String simpleName) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (a.name.endsWith("." + simpleName)) {
				return start(new Intent().setClassName(app, a.name), -1);
			}
		}
		throw new IllegalArgumentException("no activity " + simpleName);
	}

	/** Chooses an item of the current activity's options menu (by its id). */
	public void menu(String idName) {
		shadowOf(current()).clickMenuItem(id(idName));
		run(100);
	}

	/** Presses and releases a key (e.g. "BACK"), delivered as Android delivers it, to the current activity. */
	public void key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(100);
	}

	/** Taps the n-th link (ClickableSpan) in a text view's text. */
	public void span(String idName, int n) {
		TextView v = (TextView) find(id(idName));
		Spanned text = (Spanned) v.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[n].onClick(v);
		run(100);
	}

	/** The texts of the visible views of the current screen and its showing dialogs, and the new toasts. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = current();
		sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
		if (a != null) {
			texts(a.getWindow().getDecorView(), sb);
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null) {
				sb.append("-- dialog ").append(d.getClass().getSimpleName()).append('\n');
				texts(d.getWindow().getDecorView(), sb);
			}
		}
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p != null && p.isShowing()) {
			sb.append("-- popup\n");
			texts(p.getContentView(), sb);
		}
		for (String t : toasts) {
			sb.append("-- toast: ").append(t).append('\n');
		}
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			sb.append("-- process ended (killProcess)\n");
		}
		toasts.clear();
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(name == null ? "" : "[" + name + "] ").append(((TextView) v).getText());
			if (v instanceof CompoundButton) {
				sb.append(((CompoundButton) v).isChecked() ? " (on)" : " (off)");
			}
			sb.append('\n');
		} else if (v instanceof CompoundButton) {
			sb.append("[").append(name).append("] ").append(((CompoundButton) v).isChecked() ? "(on)" : "(off)").append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	/** Saves a PNG of the current activity's window (needs native graphics); null when no activity is left. */
	public File png(String name) throws Exception {
		if (current() == null) {
			return null;
		}
		View root = current().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
