/*
 * Shows one row per dosing pump with bottle capacity, remaining volume, days left and a level
 * status, all derived from the register mirrors of the shared ModbusCommand singleton.
 * updateBottleStates rebuilds the pumps list that ListViewAdapter renders. The read button queues
 * two read commands and starts Communication; because this view sets itself as command.operate,
 * dataOperate or errorOperate is called back when the exchange ends. Tapping a row records its
 * index, sets funcCode to 2 and opens DialogBottleSetup, so the next successful callback refreshes
 * only that row. Each row's level-status switch is held in mChecked and mirrored in preferences
 * under the row index.
 */
package com.sysato.dosingpump.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.mywidget.DialogBottleSetup;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewBottleSetup extends LinearLayout implements View.OnClickListener , CommandBackOperate
{
	private static final String TAG = "WorkActivity";
	private ArrayList<Integer> arraylist;
	private Context context = null;
	private Button btnRead = null;
	private ListView listView = null;
	
	private int funcCode;             //功能码 1读取全部瓶容 2读取单个泵瓶容
	/**
	 * Row last tapped; dataOperate case 2 rewrites only this row and reads registers offset by
	 * this index.
	 */
	private int pumpIndex = 0;        //蠕动泵的id
	
	private ListViewAdapter adapter = null;	
	private AlertDialog setupCapacity = null;
	private DialogWaiting dialogWaiting = null;
	
	private ModbusCommand command = null;
	private Communication comm = null;
	
	private EditText etTmpCapacity = null;
	
	Spinner splevelOnOff;
	
	private int tmpCapacity;
	
	private int chanOnOff = 0;
	
	private int num = 0;
	private ArrayAdapter<CharSequence> spinAdapter = null;
	private SharePreferenceUtil spUtil = null;
	
	/**
	 * Rows shown by the adapter, each a map with keys name, capacity, remain, remain_days and
	 * level_status; updateBottleStates clears and refills this same list in place.
	 */
	private List<Map<String, Object>> pumps = null;
	
	
	/**
	 * Only calls the parent: nothing is inflated and the fields keep their defaults, since all
	 * setup happens in the one-argument constructor.
	 */
	public ViewBottleSetup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ViewBottleSetup(Context context)
	{
		super(context);
		inflate(context, R.layout.main_bottle_setup, this);
		this.context = context;
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
		// initData must run before initUiData: the adapter built there sizes mChecked from pumps,
		// which updateBottleStates fills inside initData.
		initData();
		initUiData();
		initView();
	}
	
	public void initUiData()
	{
		dialogWaiting = new DialogWaiting(context, R.style.dialog_wating_style);

		listView = (ListView) findViewById(R.id.bottole_listview);

		adapter = new ListViewAdapter();

		listView.setAdapter(adapter);

		btnRead = (Button) findViewById(R.id.btn_bottle_read);
		btnRead.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
			
				pumpIndex = position;

				funcCode = 2;

				// Claiming the callback before the dialog sends anything routes its reply to
				// dataOperate, where funcCode 2 refreshes just this row.
				command.operate = ViewBottleSetup.this;

				DialogBottleSetup dialogBottleSetup = new DialogBottleSetup(context, R.style.dialog_style);
				dialogBottleSetup.show();
				dialogBottleSetup.setPumpIndex(pumpIndex);
			}
		});
	}
	
	public void initData()
	{
		pumps = new ArrayList<Map<String,Object>>();
		arraylist = new ArrayList<Integer>();
		for (int i = 0; i < 2; i++) {
			arraylist.add(i);
			
		}
		spinAdapter = new ArrayAdapter(context,R.layout.simple_spinner_item, arraylist);
		
		updateBottleStates();
	}
	
	private class ViewHolder
	{
		public TextView tvPumpName;
		public TextView tvCapacity;
		public TextView tvRemain;
		public TextView tvRemainDays;
		public TextView tv_Level_status;
		public TextView txt_level_status_name;
		public LinearLayout layout_level_status;
		public ToggleButton btn_switch;
	}
	
	public class ListViewAdapter extends BaseAdapter
	{
		/**
		 * Holder of the row currently being bound; getView reassigns it on every call.
		 */
		ViewHolder viewHolder = null;
		

		Map<String, Object> map;
		public ListViewAdapter()
		{
			super();
			init();
		}
		/**
		 * Switch state per row index as the strings "true" or "false", created by init for the
		 * rows present when the adapter is built.
		 */
		public Map<Integer,String> mChecked;
		
		@Override
		public int getCount()
		{
			return pumps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * For each row, a non-empty stored value under the bare index key ("0", "1", ...) is kept
		 * and written back, otherwise "false" is stored, so every row gets an entry both in
		 * mChecked and in preferences.
		 */
		private void init()
		{
			mChecked = new HashMap<Integer, String>();
			for (int i = 0; i < pumps.size(); i++)
			{
				if (!TextUtils.isEmpty(spUtil.getString("" + i, ""))) 
				{
					mChecked.put(i,spUtil.getString("" + i, "false"));
					spUtil.putString(""+i,spUtil.getString("" + i, "false"));
				}
				else
				{
					mChecked.put(i,"false");
					spUtil.putString(""+i,"false");
				}
			
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A null convertView means a fresh row: inflate it and cache its children in a
			// ViewHolder tag; otherwise the cached holder is reused.
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.main_bottle_view, null);
				viewHolder.tvPumpName = (TextView) convertView.findViewById(R.id.tv_pump_name);
				viewHolder.tvCapacity = (TextView) convertView.findViewById(R.id.tv_bottle_capacity);
				viewHolder.tvRemain = (TextView) convertView.findViewById(R.id.tv_bottle_remain);
				viewHolder.tvRemainDays = (TextView) convertView.findViewById(R.id.tv_bottle_days_left);
				viewHolder.tv_Level_status = (TextView) convertView.findViewById(R.id.tv_bottle_level_status);
				viewHolder.txt_level_status_name = (TextView) convertView.findViewById(R.id.txt_level);
				viewHolder.layout_level_status   = (LinearLayout)convertView.findViewById(R.id.layout_level_status);
				viewHolder.btn_switch = (ToggleButton) convertView.findViewById(R.id.btn_switch);
				convertView.setTag(viewHolder);
			}else
			{
				viewHolder =(ViewHolder)convertView.getTag();
			}
			
			 map = pumps.get(position);
			viewHolder.tvPumpName.setText(map.get("name").toString());
			viewHolder.tvCapacity.setText(String.format("%.1f",map.get("capacity")));
			viewHolder.tvRemain.setText(String.format("%.1f",map.get("remain")));
			viewHolder.tvRemainDays.setText(String.format("%d",map.get("remain_days")));
			// The switch listener is replaced on each bind so it captures this row's position. A
			// recycled row still holds the listener of its earlier position, so it is cleared first:
			// setChecked below would otherwise store this row's state under that position.
			viewHolder.btn_switch.setTag(position);
			viewHolder.btn_switch.setOnCheckedChangeListener(null);
			String level_status = map.get("level_status").toString();
			//按开关状态显示液位状态
			if (mChecked.get(position).equals("true")) {
				viewHolder.layout_level_status.setVisibility(View.VISIBLE);
				viewHolder.btn_switch.setChecked(true);
			}else
			{
				viewHolder.layout_level_status.setVisibility(View.GONE);
				viewHolder.btn_switch.setChecked(false);
			}
			//checkbox监听事件
			viewHolder.btn_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{ 
					
					// Rebinding through notifyDataSetChanged is what shows or hides this row's
					// level panel after a toggle.
					if (isChecked) {
						mChecked.put(position, "true");
						spUtil.putString(position+"", "true");
						notifyDataSetChanged();
				}else
				{
					mChecked.put(position, "false");
					spUtil.putString(position+"", "false");
				    notifyDataSetChanged();
				}
				}
			});
			
			
			// The status is compared as text: only "0" shows normal in black, anything else shows
			// the alert text in red.
			if (level_status.equals("0")) {
				viewHolder.tv_Level_status.setText(R.string.normal);
				viewHolder.tv_Level_status.setTextColor(getResources().getColor(R.color.balck));
				viewHolder.txt_level_status_name.setTextColor(getResources().getColor(R.color.gray));
			} else {
				viewHolder.tv_Level_status.setText(R.string.alert);
				viewHolder.tv_Level_status.setTextColor(getResources().getColor(R.color.red));
				viewHolder.txt_level_status_name.setTextColor(getResources().getColor(R.color.red));
				}
			return convertView;
		}
	}
	
	/**
	 * Days until the bottle runs out, from the remaining volume and the flow value. Below 4,
	 * days is used directly: 50.0 remaining, 10.0 flow,
	 * days 2 gives 10. Otherwise it counts set bits among the low seven of register 10+id and
	 * spreads over a week: 42.0 remaining, flow 2.0, 3 bits gives 42/3/2*7 = 49.
	 */
	public int getRemainDays(int id, int days,float flow,float remain) {
		int ret = 0;
		// Both branches divide in float: a zero flow, or no bit set below, gives infinity (cast to
		// Integer.MAX_VALUE) when remain is positive and NaN (cast to 0) when remain is zero.
		if (days < 4) {
			ret = (int)(remain/flow*days);
		}else {
			int n = 0;
			for (int i = 0; i < 7; i++) {
				if (((1 << i)&command.valueHold[10+id]) > 0) {
					n++;
				}
			}
			
			ret = (int)(remain/n/flow*7);
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_bottle_read:
		{

			// The tap is ignored while canWrite is false, without showing the waiting dialog.
			if (command.canWrite == false) {
				return;
			}
			
			dialogWaiting.show();
			//读瓶容
			
			funcCode = 1;
			
			// With %d the hex values are printed in decimal, so the queued text is "1 3 64 11"; 64
			// is the first capacity register that updateBottleStates reads.
			String cmd1 = String.format("%d %d %d %d", 1, 3, 0x40, 0x0b);
			command.addCommand(cmd1);
			
			// Function code 2 is the Modbus read of discrete inputs, the kind held in valueDisc,
			// from which level_status is taken.
			String cmd2 = String.format("%d %d %d %d", 1, 2, 0x00, 0x04);
			command.addCommand(cmd2);
			
			// command is a singleton also used by other views, so claiming operate just before
			// startWrite makes this view the one called back.
			command.operate = this;
			comm.startWrite();
		}
		break;
		
		default:
			break;
		}
	}
	
	@Override
	public void dataOperate() 
	{
		// funcCode is never reset here, so it keeps the last value set by a row tap or the read
		// button.
		switch (funcCode) {
		case 1:
		{

			updateBottleStates();
			adapter.notifyDataSetChanged();
		}
		break;
		case 2:
		{
			Map<String, Object> map = pumps.get(pumpIndex);
			// Registers hold tenths: 125 becomes 12.5.
			map.put("capacity", (float) (command.valueHold[pumpIndex+64]/10.0));
			map.put("remain", (float) (command.valueHold[pumpIndex+70]/10.0));
			//剩余天数: the flow as updateBottleStates takes it, summed plan volumes in variable mode
			float flow = Float.intBitsToFloat((command.valueHold[pumpIndex * 2 + 19] << 16) + command.valueHold[pumpIndex * 2 + 20]);
			if ((command.valueHold[148]&0xff) != 0) {
				flow = 0;
				for (int j = 0; j < command.valueHold[148+pumpIndex] >> 8; j++) {
					flow += (float)command.valueHold[199+48*pumpIndex+j];
				}
			}
			map.put("remain_days", getRemainDays(pumpIndex, command.valueHold[pumpIndex+2],
					flow,
					command.valueHold[70+pumpIndex] / 10.0f));
			pumps.set(pumpIndex, map);
			adapter.notifyDataSetChanged();
		}
		break;
		
		default:
			break;
		}
		// The wait ends and the success toast shows for every funcCode, including one matching no
		// case.
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		Toast.makeText(context, R.string.toa_net_communication_success, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void errorOperate(int errorCode)
	{
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		
		Toast.makeText(context, 
				String.format(getResources().getString(R.string.toa_net_communication_failed), errorCode), 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads the static field of R.drawable with the given name through reflection and returns its
	 * int id; a missing name or any other failure prints the trace and returns 0.
	 */
	public int getResouceId(String name)
	{
		int id = 0;
		try {
			id = Integer.parseInt(
					R.drawable.class.getDeclaredField(name).get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return id;
	}
	
	/**
	 * Copies fresh names onto existing rows without touching register data; getPumpNames must
	 * return at least as many names as there are rows.
	 */
	public void updateName()
	{
		int i;
		ArrayList<String> pumpNames = spUtil.getPumpNames();
		for(i = 0; i < pumps.size(); i++)
		{
			pumps.get(i).put("name", pumpNames.get(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds every row from the current register mirror, one per stored pump name; callers other
	 * than initData must notify the adapter afterwards.
	 */
	public void updateBottleStates()
	{
		int i, j;
		// The low byte of register 148 selects the mode for all pumps; its high byte is also pump
		// 0's plan count in variable mode, since 148+0 is the same register.
		int pumpMode = command.valueHold[148]&0xff;
		float flow;
		
		ArrayList<String> pumpNames = spUtil.getPumpNames();
		
		pumps.clear();
		
		for(i = 0; i < pumpNames.size(); i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", pumpNames.get(i));
			map.put("capacity", (float) (command.valueHold[i+64]/10.0));
			map.put("remain", (float) (command.valueHold[70+i]/10.0));
			flow = 0;
			if (pumpMode == 0) {//标准泵
				// Registers 19+2i and 20+2i are joined as high and low 16-bit words and read as
				// IEEE float bits; the + acts like | only while the low word stays within
				// 0..0xffff.
				flow = Float.intBitsToFloat((command.valueHold[i * 2 + 19] << 16) + command.valueHold[i * 2 + 20]);
			}else {             //可变泵
				// The flow is the sum of the first count values of pump i's 48-register block
				// starting at 199+48i, so pump 1's block starts at 247.
				int count = command.valueHold[148+i] >> 8;
				for (j = 0; j < count; j++) {
					flow += (float)command.valueHold[199+48*i+j];
				}
			}
			// Days come from register 2+i and remain from register 70+i in tenths; getRemainDays
			// picks the formula from the days value.
			map.put("remain_days", getRemainDays(i, command.valueHold[2+i], flow, command.valueHold[70 + i] / 10.0f));
			map.put("level_status", command.valueDisc[i]);
			pumps.add(map);
		}
	}
	
	public void initView(){
		

	}
}
