/*
 * Finds pumps on the phone's local network and opens a Modbus session to the one the user picks. A
 * search builds candidate addresses from the phone's address prefix and runs one probe
 * Communication per address on a thread pool. Each probe that gets a reply adds a row (ip, serial,
 * type, version) to lists, which MyAdapter draws. Clicking a row reuses the shared Communication
 * and ModbusCommand instances and queues register reads in readDataFromSlave. The results come
 * back through the CommandBackOperate methods, where dataOperate stores version and mode values
 * and opens HomeActivity. A count-down timer ends each search and re-enables the search button.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.SmartLinkActivity;
import com.sysato.dosingpump.activity.TutorialListActivity;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.ExitApplication;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.comman.RefreshNameEvent;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.communication.ModbusSockect;
import com.sysato.dosingpump.mywidget.DialogWaiting;
import com.sysato.dosingpump.util.AppUtil;
import com.sysato.dosingpump.util.NetTool;
import com.sysato.dosingpump.util.SharePreferenceUtil;
import com.sysato.dosingpump.view.PrivacyPolicyDialog;
import com.sysato.dosingpump.view.ProgressbarView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EquipmentActivity extends BaseActivity implements CommandBackOperate {
	Context mContext; // 上下文
	Communication comm = null; // 网络连接管理
	DialogWaiting dialogWaiting = null; // 连接网络对话框
	boolean exitFlag = false; // 退出标志
	ExitApplication exitApp = null; // 退出程序
	ModbusCommand command = null; // 发送命令管理
	int funcCode = 0; // 功能码
	SharePreferenceUtil spUtil = null; // 系统配置读取文件
	/**
	 * Addresses for the current search, indexed by the probe number passed to connectDevide;
	 * cleared at the start of every search.
	 */
	List<String> allIP = new ArrayList<String>();
	/**
	 * One map per pump that replied, with keys "ip", "serialNum", "type" and "version"; MyAdapter
	 * and the item click listener read rows from it by position.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	ListView listView;
	TextView connectRouterBtn;
	TextView localIpShow;
	TextView beginSearch;
	String localIP;
	MyAdapter mAdapter = null;
	NetTool net = null;
	ProgressbarView progressbarView;
	MyCounterDownTimer myCounterDownTimer;
	LinearLayout instructionLayout, upgradeLayout;
	PopupWindow mPopupWindow;
	int num;
	String sn;
	List<Communication> commList = new ArrayList<Communication>();
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	ExecutorService fixedThreadPool; // 线程池
	boolean nothint;
	/**
	 * True once the current list click has opened HomeActivity, so later successful reads call
	 * HomeActivity.set() instead of starting it again.
	 */
	boolean homeStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment);
		mContext = this;
		// net must exist before initView, which reads the local address prefix from it.
		net = new NetTool(mContext);
		initMainToolBar(getString(R.string.sysato));//初始化toobar
		initView();
		initData();
		EventBus.getDefault().register(this);
		exitApp = ExitApplication.getInstance();
		// The dialog is created after initView, but the click listeners only use it once the user
		// taps, and the automatic search below needs it already built.
		dialogWaiting = new DialogWaiting(EquipmentActivity.this,
				R.style.dialog_wating_style);
		// canSearch starts true, so the first launch searches automatically; onFinish sets it back to
		// true.
		if (canSearch) {
			canSearch = false;
			dialogWaiting.show();
			// The first automatic search caps the waiting dialog at 15 s, while a search started
			// from the button caps it at 10 s.
			dialogWaiting.dissmissDialog(15000);// 设置dialog最长显示时间
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY); // 设置线程的优先级
			beginSearch.setText("");
			Log.i("rock", "点击搜索");
			searchdevice();
		}
	}

	private PrivacyPolicyDialog privacyPolicyDialog;

	private void initData() {
		spUtil = new SharePreferenceUtil(this, "ksp_f04a_plus");
		Configuration cf = getResources().getConfiguration();
		String lan = cf.locale.getLanguage();
		// The privacy dialog appears only while the stored "privacy" flag is unset or true and the
		// system language contains "zh"; choosing "later" finishes the activity and kills the
		// process.
		if (spUtil.getBoolean("privacy", true) && lan.contains("zh")) {
			privacyPolicyDialog = new PrivacyPolicyDialog(this);
			privacyPolicyDialog.show();
			privacyPolicyDialog
					.setOnLater(new PrivacyPolicyDialog.OnLaterListener() {

						@Override
						public void onBack() {
							finish();
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}
					});
		}
	}

	ImageView teachContent, iv_help;

	private void initView() {//初始化视图
		iv_help = (ImageView) findViewById(R.id.iv_help);
		iv_help.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.listview_equipment_list);
		connectRouterBtn = (TextView) findViewById(R.id.connect_router);
		localIpShow = (TextView) findViewById(R.id.local_ip_show);
		progressbarView = (ProgressbarView) findViewById(R.id.progressbar);
		beginSearch = (TextView) findViewById(R.id.begin_search);
		connectRouterBtn.setOnClickListener(monClickListener);
		beginSearch.setOnClickListener(monClickListener);
		iv_help.setOnClickListener(monClickListener);
		// The drop-down menu is inflated once here and reused each time the toolbar icon toggles
		// it.
		View convertView = getLayoutInflater().inflate(R.layout.popup_layout,
				null);
		instructionLayout = (LinearLayout) convertView
				.findViewById(R.id.pop_instruction);
		upgradeLayout = (LinearLayout) convertView
				.findViewById(R.id.pop_upgrade_firmware);
		instructionLayout.setOnClickListener(monClickListener);
		upgradeLayout.setOnClickListener(monClickListener);
		
		mPopupWindow = new PopupWindow(convertView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);
		// An empty bitmap background is set so the popup has a background at all, which lets
		// touches outside it dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		progressbarView.setProgress(0);
		// getLocAddrIndex gives the address prefix up to its last dot, and "xxx" stands in for the
		// host part, so a prefix of "192.168.1." shows as "192.168.1.xxx".
		localIP = "" + net.getLocAddrIndex();
		localIpShow.setText(localIP + "xxx");
		mAdapter = new MyAdapter();
		listView.setAdapter(mAdapter);
		commList.clear();// 清空连接线程列表
		// A row click closes any open link and connects the shared Communication to that row's IP;
		// reads start only after connectState reports success.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int p,
									long id) {
				int major = 0, minor = 0, patch = 0;
				// Register 29 packs the firmware version: the top 4 bits are the major number, the
				// next 4 the minor and the low 8 the patch, so 0x110B reads as 1.1.11.
				// The version comes from the chosen row's own search reply.
				int version = lists.size() > p ? (Integer) lists.get(p).get("version") : 0;
				major = version >> 12;
				minor = version >> 8 & 0x00F;
				patch = version & 0x0FF;
				spUtil.putInt("version_1", major);
				spUtil.putInt("version_2", minor);
				spUtil.putInt("version_3", patch);
				Log.i("ROCK", "固件版本号：" + major + "," + minor + "," + patch);
				String s = major + "." + minor + "." + patch;
				// This closes whatever link comm points at, which may be the last search probe,
				// before comm is switched to the shared instance.
				if (null != comm) {
					if (comm.isConnect)
						comm.stopConnect();
				}
				homeStarted = false;
				if (lists.size() > p) {
					dialogWaiting.show();
					dialogWaiting.dissmissDialog(15000);// 设置dialog最长显示时间
					comm = null;
					command = ModbusCommand.getInstance();
					comm = Communication.getInstance();
					// The shared link may still be up (SmartLink starts it); a connected socket
					// cannot connect again.
					if (comm.isConnect)
						comm.stopConnect();
					// Socket events are posted to handler, which forwards them to
					// comm.operateHandlerMessage on the main thread.
					comm.setHandler(handler);
					command.setIp((String) lists.get(p).get("ip"));
					comm.setIpPort((String) lists.get(p).get("ip"),
							Constants.SP_NET_PROT_VALUE);
					// Commands left in the queue from an earlier session are dropped so that only
					// the reads queued after connecting are sent.
					command.clearCommand();
					comm.setActivity(null);
					Log.i("rock", "IP:" + (String) lists.get(p).get("ip"));
					comm.setModbusCommand(command);
					comm.startStop = true;
					comm.setCallBack(new Communication.RequestNetCallBack() {
						@Override
						public void success(Object result) {

						}

						@Override
						public void fail(String failMessage) {
							Log.i("rock", "断开连接");
							if (dialogWaiting.isShowing()) {
								dialogWaiting.dismiss();
							}
						}

						// funcCode 2 marks replies as a device read, so dataOperate acts on them
						// and errorOperate shows the read-failed message; dataOperate later builds
						// its mode key from the serial_number saved here.
						@Override
						public void connectState(boolean isSuccess) {
							if (isSuccess) {
								Toast.makeText(mContext,
										R.string.toa_net_connect_success,
										Toast.LENGTH_SHORT).show();

								funcCode = 2;
								command.canWrite = true;
								readDataFromSlave(); // 读取数据
								spUtil.putString(
										"pump_type",
										(String) lists.get(p).get("type"));
								sn = (String) lists.get(p).get("type")
										+ lists.get(p).get("serialNum");
								spUtil.putString(
										"serial_number",
										(String) lists.get(p).get("type")
												+ lists.get(p)
												.get("serialNum")); // 保存序列号备用
							}
						}
					});
					// The link runs on its own thread; the callbacks above fire from it once it
					// connects or fails.
					new Thread(comm).start();
				}
			}
		});
	}

	/**
	 * 初始化主界面Toolbar,并实现相应的内容
	 * 
	 */
	public Toolbar initMainToolBar(String name) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView textView = (TextView) toolbar
				.findViewById(R.id.maintoolbar_title);// 工具条的标题
		teachContent = (ImageView) toolbar.findViewById(R.id.teach_content);// 程序用法说明
		// The toolbar icon opens and closes the drop-down menu built in initView.
		teachContent.setOnClickListener(monClickListener);
		textView.setText(name);
		// 将工具条设置为ActionBar
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);// 对图标的处理
			actionBar.setDisplayShowTitleEnabled(false);// 不显示标题
		}
		getWindow().getWindowManager().getDefaultDisplay().getWidth();

		return toolbar;
	}

	/**
	 * Cleared when a search starts and set again only in MyCounterDownTimer.onFinish, so a search
	 * cannot start while another is running.
	 */
	boolean canSearch = true;
	View.OnClickListener monClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.begin_search:// 点击搜索
					// During a search the label is blank, so taps are ignored until onFinish
					// restores the search text.
					if (beginSearch.getText().equals(getString(R.string.search))) {//当前显示为搜索且不在搜索中
						if (canSearch) {
							canSearch = false;
							dialogWaiting.show();
							dialogWaiting.dissmissDialog(10000);// 设置dialog最长显示时间
							Thread.currentThread().setPriority(Thread.MAX_PRIORITY); // 设置线程的优先级
							beginSearch.setText("");//为了搜索后清空搜索文字，换成等待dialog
							Log.i("rock", "点击搜索");
							mAdapter.notifyDataSetChanged();//刷新adapter
							searchdevice();
						}
					}
					break;
				// The current link is closed before SmartLinkActivity opens.
				case R.id.connect_router:
					if (null != comm) {
						if (comm.isConnect) {
							comm.stopConnect();
						}
					}
					startActivity(new Intent(mContext, SmartLinkActivity.class));
					break;
				case R.id.iv_help:
					startActivity(new Intent(mContext, TutorialListActivity.class));
					break;
				case R.id.pop_instruction:
					startActivity(new Intent(mContext,
							UseGuidanceListActivity.class));
					mPopupWindow.dismiss();
					break;
				// Firmware upgrade is only offered when the phone's address prefix is
				// "10.10.100."; any other network only shows a toast.
				case R.id.pop_upgrade_firmware:
					String ip ="" + net.getLocAddrIndex();
					if(ip.equals("10.10.100.")){
						if (null != comm) {
							if (comm.isConnect) {
								comm.stopConnect();
							}
						}
						startActivity(new Intent(mContext, UpgradeActivity.class));
						mPopupWindow.dismiss();
					}else {
						Toast.makeText(mContext,getString(R.string.upgrade_need_direct_connection),Toast.LENGTH_SHORT).show();
					}
					break;
				// A second tap on the toolbar icon closes the menu instead of showing it again.
				case R.id.teach_content:
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
						break;
					}
					mPopupWindow.showAsDropDown(teachContent);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (null != comm) {
			if (comm.isConnect) {
				comm.stopConnect();
			}
		}
	}

	/**
	 * 搜索设备
	 */
	public void searchdevice() {
		// Earlier results are cleared first, so the list only shows pumps that answer this search.
		nothint = false;
		allIP.clear();
		lists.clear();
		String prefix = "" + net.getLocAddrIndex();
		if (!TextUtils.isEmpty(prefix)) {
			localIpShow.setText(prefix + "xxx"); // 本机的局域网地址显示
		} else {
			localIpShow.setText("xxx.xxx.x.xxx"); // 本机的局域网地址显示
		}
		System.currentTimeMillis();
		if (!TextUtils.isEmpty(prefix) && prefix.equals("10.10.100.")) {
			progressbarView.setProgress(30);
			myCounterDownTimer = new MyCounterDownTimer(3000, 1000);
			myCounterDownTimer.start();
			beginSearch.setClickable(false);
			allIP.add(prefix + "254");
			fixedThreadPool = Executors.newFixedThreadPool(1);
			connectDevide(prefix, 0);
		} else {
			progressbarView.setProgress(30);
			myCounterDownTimer = new MyCounterDownTimer(6000, 1000);
			myCounterDownTimer.start();
			beginSearch.setClickable(false);
			for (int kk = 1; kk < 256; kk++) {
				allIP.add(prefix + kk);
			}
			fixedThreadPool = Executors.newFixedThreadPool(55); // 建立线程池
			Log.i("rock",
					"allIP.size()" + allIP.size() + "核心数：" + (CPU_COUNT * 2 + 1));
			for (int k = 0; k < allIP.size(); k++) {
				connectDevide(prefix, k);
			}
		}
		// shutdown stops new tasks from being accepted, but the probes already queued still run to
		// the end.
		fixedThreadPool.shutdown();
	}

	/**
	 * Each call makes a new Communication and ModbusCommand for allIP.get(index) and queues it on
	 * the pool, leaving comm pointing at the latest probe.
	 */
	private void connectDevide(final String prefix, int index) {
		if (null != comm) {
			if (comm.isConnect) {
				comm.stopConnect();
			}
		}
		comm = null;
		command = null;

		comm = new Communication();
		// The callback captures its own probe, because comm is replaced by the next connectDevide
		// call before this probe answers.
		final Communication probe = comm;
		comm.setActivity(EquipmentActivity.this);
		command = new ModbusCommand();
		comm.setHandler(handler);
		command.setIp(allIP.get(index));
		comm.setIpPort(allIP.get(index), Constants.SP_NET_PROT_VALUE);
		comm.setModbusCommand(command);
		comm.startStop = true;
		comm.setNum(index);

		comm.setCallBack(new Communication.RequestNetCallBack() {
			@Override
			public void success(Object result) {
				// funcCode 1 makes later errors use the search messages in errorOperate, and
				// dataOperate ignores replies.
				funcCode = 1;
				ModbusCommand data = (ModbusCommand) result;
				Log.i("rock", "可连接的IP：" + data.getIp());
				String type = Integer.toHexString(data.valueInput[34])
						+ Integer.toHexString(data.valueInput[33]);
				// The serial is left-padded with zeros to five digits, so 123 becomes "00123";
				// longer values are kept unchanged.
				String serialNum = data.valueInput[34] + ""; // 序列号
				if (serialNum.length() < 5) {
					int length = serialNum.length();
					for (int i = 0; i < 5 - length; i++) {
						serialNum = "0" + serialNum;
					}
				}
				nothint = true;// 有数据
				// Register 35 holds two characters, so 0x4236 splits into 0x42 and 0x36 and gives
				// the type "B6".
				int num = data.valueInput[35];
				int type11 = num >> 8;// 寄存器高字节为型号的第一个字符
				int type12 = num & 0xFF;// 寄存器低字节为型号的第二个字符
				String type1 = (char) type11 + "" + (char) type12;// 将数字类型的转为字符相加组成型号
				Log.i("rock", "序列号num：" + serialNum + ",型号：" + type11 + "," + type12);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ip", data.ip);
				map.put("serialNum", serialNum);//赋值
				map.put("type", type1);//赋值
				// The raw version register is kept per row; onItemClick splits it into major,
				// minor and patch.
				map.put("version", data.valueInput[29]);
				// A pump that answers twice during one search is listed only once.
				if (isNew(map)) {
					lists.add(map);
				}
				if (prefix.equals("10.10.100.")) {
					probe.stopConnect();
				}
				// The probe is closed after one reply, whatever the prefix.
				probe.stopConnect();
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void fail(String failMessage) {
			}

			@Override
			public void connectState(boolean isSuccess) {
			}
		});
		ModbusSockect socket = new ModbusSockect();
		socket.setIpPort(allIP.get(index), Constants.SP_NET_PROT_VALUE);
		socket.startStop = true;
		// The probe runs on a pool thread; with 255 probes and 55 threads, the rest wait in the
		// pool's queue.
		fixedThreadPool.execute(comm); // 启动连接线程
	}

	/**
	 * 防止重复搜索同一个设备
	 */
	private boolean isNew(Map<String, Object> map) { //"ip", data.ip;"serialNum", serialNum;"type", type1;
		// Rows count as duplicates only when both IP and serial match, so the same IP with another
		// serial is added as a new row; type is not compared.
		boolean isNewEntry = true;
		for (int m = 0; m < lists.size(); m++) {
			if (lists.get(m).get("ip").equals(map.get("ip"))
					&& lists.get(m).get("serialNum")
					.equals(map.get("serialNum"))) {
				isNewEntry = false;
				break;
			}
		}
		return isNewEntry;
	}

	/**
	 * 命令操作类
	 */
	public void dataOperate() {
		// Only device reads started from a list click (funcCode 2) are handled; search replies
		// leave funcCode at 1 and pass through unchanged.
		if (funcCode == 2) {
			int major = 0, minor = 0, patch = 0;
			// This uses the same bit layout as register 29, so 0x2034 is stored as "2.0.52".
			String appVersion = String.format("%d.%d.%d",
					command.valueInput[29] >> 12, command.valueInput[29] >> 8
							& 0x00F, command.valueInput[29] & 0x0FF);
			spUtil.putString("sp_firmware_app_version", appVersion);
			// Register 30 is offset by 200000 and stored as decimal text, so 1234 becomes
			// "201234".
			String versionStr = String.format("%d",
					command.valueInput[30] + 200000);
			spUtil.putString("sp_frmware_version", versionStr);
			Log.i("ROCK", "固件版本号:" + versionStr);
			major = command.valueInput[29] >> 12;
			minor = command.valueInput[29] >> 8 & 0x00F;
			patch = command.valueInput[29] & 0x0FF;
			spUtil.putInt("version_1", major);
			spUtil.putInt("version_2", minor);
			spUtil.putInt("version_3", patch);
			if (dialogWaiting.isShowing()) {
				dialogWaiting.dismiss();
			}
			String version = major + "." + minor + "." + patch;
			// Versions below 1.1.11 reach the compareVersion check and are refused; 1.1.11 and
			// above go on to open HomeActivity.
			if (!(((major == 1 && minor == 1 && patch >= 11) || (major == 1) && (minor > 1)) || major > 1)) {
				if (AppUtil.compareVersion("1.1.11", version) == 1) {
					Toast.makeText(mContext,
							getString(R.string.hardware_version_is_too_low),
							Toast.LENGTH_SHORT).show();
					return;
				}

			}
			Intent intent = new Intent(mContext, HomeActivity.class);
			// Only the low byte of holding register 148 is saved, keyed by the stored serial
			// number, so 0x0102 saves 2.
			spUtil.putInt("auto_custom" + spUtil.getString("serial_number", ""), command.valueHold[148] & 0xFF);//保存模式寄存器的值
			Log.i("rock", "模式s：" + (command.valueHold[148] & 0xFF));
			// The first successful read after a list click starts HomeActivity; later reads only
			// call HomeActivity.set(). A new click clears homeStarted again.
			if (!homeStarted) {
				homeStarted = true;
				startActivity(intent);
			}else {
				HomeActivity.set();
				Log.i("rock", "HomeActivity.set()");
			}
		}
	};

	/**
	 * The dialog is closed first. A failure during a device read (funcCode 2) shows read-failed,
	 * code 6 shows the no-request message, and any other code is formatted into the
	 * communication-failed text.
	 */
	public void errorOperate(int code) {
		if (dialogWaiting.isShowing()) {
			dialogWaiting.dismiss();
		}
		if (funcCode == 2) {
			Toast.makeText(this,
					getResources().getString(R.string.read_data_failed),
					Toast.LENGTH_SHORT).show();
		} else {
			if (code == 6) {
				Toast.makeText(this,
						getResources().getString(R.string.no_request),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						this,
						String.format(
								getResources().getString(
										R.string.toa_net_communication_failed),
								code), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 读取从机参数 读取的时候就下发读取寄存器的命令 地址 功能码 寄存器地址 寄存器个数
	 */
	public void readDataFromSlave() {
		// Reads are queued as strings of slave address, table, start and count, in blocks of 22.
		// Coils cover 0 to 46 (22+22+3), discrete inputs 0 to 4, input registers 0 to 366
		// (16×22+15) and holding registers 0 to 35 (22+14).
		int total = 0;
		{// 线圈
			total = 0;
			while (total < 2) {

				String com = String.format("%d %d %d %d", 1,
						1, total * 22, 22);
				command.addCommand(com);
				total++;
			}
			String com = String.format("%d %d %d %d", 1,
					1, total * 22, 3);
			command.addCommand(com);
		}
		{// 离散输入
			total = 0;
			String com = String.format("%d %d %d %d", 1,
					2, total * 22, 5);
			command.addCommand(com);
		}
		{// 输入寄存器
			total = 0;
			while (total < 16) {
				String com = String.format("%d %d %d %d", 1,
						3, total * 22, 22);
				command.addCommand(com);
				total++;
			}
			String com = String.format("%d %d %d %d", 1,
					3, total * 22, 15);
			command.addCommand(com);
		}
		{// 保持寄存器
			total = 0;
			while (total < 1) {
				String com = String.format("%d %d %d %d", 1,
						4, total * 22, 22);
				command.addCommand(com);
				total++;
			}
			String com = String.format("%d %d %d %d", 1,
					4, total * 22, 14);
			command.addCommand(com);
		}
		// operate must be set before startWrite so that replies reach dataOperate or errorOperate
		// on this activity.
		command.operate = this;
		comm.startWrite();
	}

	/**
	 * Message 0 arrives 2 s after a first back press and disarms the exit.
	 */
	private Handler opHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				exitFlag = false;
			}
		}
	};

	/**
	 * The first back press shows a toast, closes the link and arms exitFlag; a second press within
	 * 2 s closes communication and exits through ExitApplication.
	 */
	private void exit() {
		if (!exitFlag) {
			exitFlag = true;
			Toast.makeText(getApplicationContext(), R.string.toa_exit_program_request,
					Toast.LENGTH_SHORT).show();
			if (null != comm) {
				// 断开连接
				comm.stopConnect();
			}
			opHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			exitApp.exitCommunication();
			exitApp.exitApp();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监控/拦截/屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here so that it goes through the two-press exit rather than plain
			// finishing.
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 消息的处理
	private MyHandler handler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message goes to whichever Communication comm points at when it arrives, which
			// changes with every probe and list click.
			comm.operateHandlerMessage(EquipmentActivity.this
					.getApplicationContext(), this, msg);
		}
	};

	/**
	 * Draws one row per entry in lists and gives each row an edit button that opens SetActivity
	 * for that pump.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so findViewById runs only when a row view is
			// first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.equipment_listview_item_layout, null);
				holder.imageEquipment = (ImageView) convertView
						.findViewById(R.id.list_equpiment_img);
				holder.imgEdit = (LinearLayout) convertView.findViewById(R.id.edit_img);
				holder.textName = (TextView) convertView
						.findViewById(R.id.list_equipment_name);
				holder.textIp = (TextView) convertView
						.findViewById(R.id.list_equipment_ip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 判断型号进行匹配图片
			String type = (String) lists.get(position).get("type");
			// Pictures are set only for types B6 to B9; other types get no image call.
			if (type.equals("B6")) {
				holder.imageEquipment.setImageResource(R.drawable.x4_pump_b6);
			} else if (type.equals("B7")) {
				holder.imageEquipment
						.setImageResource(R.drawable.x4_plus_pump_b7);
			} else if (type.equals("B8")) {
				holder.imageEquipment.setImageResource(R.drawable.f4_pump_b8);
			} else if (type.equals("B9")) {
				holder.imageEquipment
						.setImageResource(R.drawable.f4_plus_pump_b9);
			}
			holder.textIp.setText(lists.get(position).get("ip") + "("
					+ lists.get(position).get("serialNum") + ")");
			// 读取泵的昵称
			String pump_nickname = spUtil.getString("pump_nickname"
					+ lists.get(position).get("type")
					+ lists.get(position).get("serialNum"), "");
			if (!pump_nickname.equals("")) {
				holder.textName.setText("" + pump_nickname);
			} else {
				holder.textName.setText(getString(R.string.pump_default_name)
						+ (position + 1));
				pump_nickname = getString(R.string.pump_default_name)
						+ (position + 1);
			}
			// The tag holds the row position so the click handler can read the serial of this row.
			holder.imgEdit.setTag(position);
			final String finalPNick = pump_nickname;
			holder.imgEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tagPosition = (int) v.getTag();
					Intent intent = new Intent(EquipmentActivity.this,
							SetActivity.class);
					// The open link is closed before SetActivity starts.
					if (comm.isConnect) { // 如果正在和目标机连接则断开连接
						comm.stopConnect();
					}
					intent.putExtra("serial_number", (String) lists.get(
							position).get("type")
							+ lists.get(tagPosition).get("serialNum"));
					intent.putExtra("name", finalPNick);
					intent.putExtra("ip", (String) lists.get(position).get("ip"));
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	// 列表项视图缓存
	class ViewHolder {
		ImageView imageEquipment;
		LinearLayout imgEdit;
		TextView textName;
		TextView textIp;
	}

	/**
	 * Runs the search progress bar and ends the search when the time runs out.
	 */
	class MyCounterDownTimer extends CountDownTimer {

		/**
		 * @param millisInFuture    要倒计时的总时间
		 * @param countDownInterval 回调间隔
		 */
		public MyCounterDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// 倒计时中
		@Override
		public void onTick(long millisUntilFinished) {
			// The formula always divides by 6000, so 4000 ms left gives 33; in the 3000 ms search
			// the first tick, at about 3000 ms left, gives 50.
			int finished = (int) ((6000 - millisUntilFinished) * 100 / 6000);
			progressbarView.setProgress(finished); // 设置进度
		}

		// 倒计时结束后执行
		@Override
		public void onFinish() {
			// The bar goes to 100 and then to 0 in the same call, so it is left empty for the next
			// search.
			progressbarView.setProgress(100); // 设置进度
			beginSearch.setText(getString(R.string.search));
			if (dialogWaiting.isShowing()) {
				dialogWaiting.dismiss();
			}
			// Searching is allowed again only from here.
			canSearch = true;
			progressbarView.setProgress(0);
			beginSearch.setClickable(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called on the main thread when a RefreshNameEvent is posted; redrawing the rows rereads the
	 * saved nicknames.
	 */
	public void onEventMainThread(RefreshNameEvent event) {
		mAdapter.notifyDataSetChanged();
	}
}
