/*
 * Builds a bottom-anchored dialog in code each time show runs. The dialog has a title bar with
 * cancel and OK, an optional divider, and wheels listing zero-padded hours of the range plus, in
 * mode 3 only, minutes 00..59. The setters only store values, which take effect at the next show.
 * Submit reads the wheels, clamps the result to the range when there is a minute wheel, and hands
 * two-digit strings to the listener. Cancel just dismisses the dialog.
 */
package com.sysato.dosingpump.view.scrollpick;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bottom popup with a title bar (cancel / submit) and time wheels. Mode 3: hour and minute
 * wheels. Mode 5: hour wheel only, the minute is fixed to the range's minute.
 */
public class TimePicker {
	private Activity activity;
	private int mode;
	/**
	 * These are the range ends as hour and minute. The defaults cover the whole day.
	 */
	private int startHour = 0, startMinute = 0, endHour = 23, endMinute = 59;
	/**
	 * The initial selection is stored as given and clamped into the range only in show.
	 */
	private int selectedHour = 0, selectedMinute = 0;
	/**
	 * Measured in dp. show converts it with the density and uses at least 1 px.
	 */
	private int topLineHeight = 1;
	private int topLineColor = 0xFFDDDDDD;
	private boolean topLineVisible = true;
	private boolean lineVisible = true;
	private int titleTextColor = 0xFF999999, titleTextSize = 16;
	private int cancelTextColor = 0xFF33B5E5, cancelTextSize = 16;
	private int submitTextColor = 0xFF33B5E5, submitTextSize = 16;
	/**
	 * Zero means no window animation is set.
	 */
	private int animationStyle = 0;
	private OnTimePickListener onTimePickListener;

	public interface OnTimePickListener {
		void onTimePicked(String hour, String minute);
	}

	public TimePicker(Activity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	public void setRangeStart(int hour, int minute) {
		startHour = hour;
		startMinute = minute;
	}

	public void setRangeEnd(int hour, int minute) {
		endHour = hour;
		endMinute = minute;
	}

	/** The time shown first, moved into the range when it lies outside. */
	public void setSelectedItem(int hour, int minute) {
		selectedHour = hour;
		selectedMinute = minute;
	}

	public void setTopLineHeight(int dp) {
		topLineHeight = dp;
	}

	public void setTopLineColor(int color) {
		topLineColor = color;
	}

	public void setTopLineVisible(boolean visible) {
		topLineVisible = visible;
	}

	public void setLineVisible(boolean visible) {
		lineVisible = visible;
	}

	public void setTitleTextColor(int color) {
		titleTextColor = color;
	}

	public void setTitleTextSize(int sp) {
		titleTextSize = sp;
	}

	public void setCancelTextColor(int color) {
		cancelTextColor = color;
	}

	public void setCancelTextSize(int sp) {
		cancelTextSize = sp;
	}

	public void setSubmitTextColor(int color) {
		submitTextColor = color;
	}

	public void setSubmitTextSize(int sp) {
		submitTextSize = sp;
	}

	public void setAnimationStyle(int styleRes) {
		animationStyle = styleRes;
	}

	public void setOnTimePickListener(OnTimePickListener listener) {
		onTimePickListener = listener;
	}

	public void show() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = activity.getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);

		LinearLayout titleBar = new LinearLayout(activity);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		TextView cancel = textView(activity.getString(android.R.string.cancel), cancelTextColor,
				cancelTextSize, padding);
		// The tags let code find these views with findViewWithTag, since they get no ids.
		cancel.setTag("cancel");
		TextView title = textView("", titleTextColor, titleTextSize, padding);
		title.setGravity(Gravity.CENTER);
		TextView submit = textView(activity.getString(android.R.string.ok), submitTextColor,
				submitTextSize, padding);
		submit.setTag("submit");
		titleBar.addView(cancel);
		// Zero width with weight 1 lets the title fill the space between the two buttons, which
		// centres it.
		titleBar.addView(title, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		titleBar.addView(submit);
		root.addView(titleBar);

		View topLine = new View(activity);
		topLine.setBackgroundColor(topLineColor);
		topLine.setVisibility(topLineVisible ? View.VISIBLE : View.GONE);
		// Math.max keeps the divider at 1 px even when topLineHeight times density rounds down to
		// 0.
		root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.max(1, (int) (topLineHeight * density))));

		LinearLayout wheels = new LinearLayout(activity);
		wheels.setGravity(Gravity.CENTER);
		// Clamp the first selection into the range.
		int from = startHour * 60 + startMinute;
		int to = endHour * 60 + endMinute;
		int time = Math.max(from, Math.min(to, selectedHour * 60 + selectedMinute));
		// The index is relative to startHour because the hour list begins there.
		final WheelView hourWheel = wheel(range(startHour, endHour), time / 60 - startHour,
				"hour");
		wheels.addView(hourWheel);
		final WheelView minuteWheel;
		// Any mode other than 3 gets no minute wheel.
		if (mode == 3) {
			wheels.addView(textView(":", 0xFF333333, 18, padding));
			minuteWheel = wheel(range(0, 59), time % 60, "minute");
			wheels.addView(minuteWheel);
		} else {
			minuteWheel = null;
		}
		root.addView(wheels);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Wheel items are the two-digit strings made by range, so parseInt reads them
				// back.
				int hour = Integer.parseInt(hourWheel.getSelectedItem());
				// Without a minute wheel the minute is always startMinute.
				int minute = minuteWheel == null ? startMinute
						: Integer.parseInt(minuteWheel.getSelectedItem());
				int picked = hour * 60 + minute;
				// Hour and minute together can fall outside the range. With 08:30..17:45, picking
				// 08 and 10 gives 490, which is raised to 510 and reported as 08:30.
				if (minuteWheel != null) {
					picked = Math.max(startHour * 60 + startMinute,
							Math.min(endHour * 60 + endMinute, picked));
				}
				if (onTimePickListener != null) {
					// Division and remainder rebuild the hour and the minute from the clamped
					// value.
					onTimePickListener.onTimePicked(twoDigits(picked / 60), twoDigits(picked % 60));
				}
			}
		});

		dialog.setContentView(root);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		// Bottom gravity with match-parent width makes the dialog span the foot of the screen.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (animationStyle != 0) {
			window.setWindowAnimations(animationStyle);
		}
		dialog.show();
	}

	private TextView textView(String text, int color, int sp, int padding) {
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setTextColor(color);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	private WheelView wheel(List<String> items, int index, String tag) {
		WheelView wheelView = new WheelView(activity);
		wheelView.setItems(items);
		wheelView.setSelectedIndex(index);
		wheelView.setLineVisible(lineVisible);
		wheelView.setTag(tag);
		return wheelView;
	}

	private static List<String> range(int from, int to) {
		List<String> list = new ArrayList<String>();
		// Both ends are inclusive, so range(0, 59) yields 60 items.
		for (int i = from; i <= to; i++) {
			list.add(twoDigits(i));
		}
		return list;
	}

	private static String twoDigits(int value) {
		// Locale.US keeps ASCII digits whatever the device locale, which the parseInt calls in the
		// submit handler rely on.
		return String.format(Locale.US, "%02d", value);
	}
}
