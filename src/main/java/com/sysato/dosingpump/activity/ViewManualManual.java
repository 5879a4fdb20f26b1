/*
 * Lists one ViewManualManualItem row per pump name stored in preferences. Each row is seeded with
 * its index, its name, the gear from holding register 80 + index, and zero for start state and
 * volume. The rows are built once in initData, and the adapter hands back the same row object for
 * each position, so a row keeps its state while the list scrolls. Every row gets timingHandler,
 * which resets a pump's start button and coil when it receives a message.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewManualManual extends LinearLayout {
	private final static String TAG = "WorkActivity";
	private Context context = null;
	private Spinner spGears = null;
	private ListView listView = null;
	private MyListViewAdapter adapter = null;
	private List<ViewManualManualItem> pumpItems = null;
	private SharePreferenceUtil spUtil = null;

	private ModbusCommand command = null;
	private Communication comm = null;

	private int funcCode = 0;

	private int pumpIndex = 0;
	private int runTime = 0;
	private int tmpGears = 0;
	private int tmpStartStop = 0;

	public ViewManualManual(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewManualManual(Context context) {
		super(context);

		inflate(context, R.layout.main_manual_manual, this);
		this.context = context;
		spUtil = new SharePreferenceUtil(this.context, "ksp_f04a_plus");

		// initData runs before initUiData because the adapter's getCount reads pumpItems, which
		// must exist when the adapter is set.
		initData();
		initUiData();
		initView();
	}

	public void initUiData() {
		listView = (ListView) findViewById(R.id.lv_list_view);

		adapter = new MyListViewAdapter();
		listView.setAdapter(adapter);
	}

	public void initData() {
		comm = Communication.getInstance();
		command = ModbusCommand.getInstance();

		pumpItems = new ArrayList<ViewManualManualItem>();
		List<String> list = spUtil.getPumpNames();

		for (int i = 0; i < list.size(); i++) {
			ViewManualManualItem item = new ViewManualManualItem(context, this);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("index", i);
			map.put("name", list.get(i));
			map.put("startstop", 0);
			map.put("gears", command.valueHold[80 + i]);
			map.put("volume", 0);
			item.setItemData(map);
			item.setHandler(timingHandler);

			pumpItems.add(item);
		}
	}

	public void initView() {

	}

	private class MyListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pumpItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored: each position always returns its own prebuilt row.
			return pumpItems.get(position);
		}

	}

	// msg.what carries the pump index, msg.obj the pump's start button
	private Handler timingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj has to be a Button for the cast to work, and msg.what picks coil 11 + index,
			// which is cleared only in the shared array.
			Button btnStart = (Button) msg.obj;
			btnStart.setText(R.string.btn_manual_start);
			command.valueCoil[11 + msg.what] = 0;
		}
	};
}
