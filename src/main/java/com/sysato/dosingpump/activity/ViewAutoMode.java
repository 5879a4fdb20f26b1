/*
 * Builds the automatic-mode panel: a ViewPager holding four ViewAtuoChild pages, indexed 0 to 3,
 * with tab titles taken from the stored pump names. The one-argument constructor inflates the
 * layout, then runs initData, which creates the preferences, command and communication handles,
 * and then initView, which builds the pages and adapter. setAutoCustom pushes a run mode to every
 * page.
 */
package com.sysato.dosingpump.activity;

import android.content.Context;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MyPagerAdapter;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewAutoMode extends LinearLayout {
	/** 自动模式界面
	 */
	private static final String TAG = "WorkActivity";
	private ViewPager autoPumps = null;			// 子界面切换ViewPager
	private MyPagerAdapter pagerAdapter = null;	// 子界面切换适配器
	private PagerTabStrip pagerTabStrip = null; // 子界面标签
	private Context context = null;				// 窗口对象
	private List<View> viewList = null;			// 子界面集合
	private List<String> tabList = null;
	// 通讯指令类
	private ModbusCommand command = null;
	// 通讯类
	private Communication comm = null;
	SharePreferenceUtil spUtil = null;
	/**
	 * This constructor only calls super; viewList and the other fields are filled only by the
	 * one-argument constructor, which setAutoCustom relies on.
	 */
	public ViewAutoMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewAutoMode(Context context) {
		super(context);
		this.context = context;
		inflate(context, R.layout.main_auto_mode, this);

		// initData must come first because initView reads spUtil for the tab names.
		initData();
		initView();
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
	}

	/**
	 * 初始化界面
	 */
	public void initView() {
		autoPumps = (ViewPager)findViewById(R.id.main_auto_mode);
		pagerTabStrip = (PagerTabStrip)findViewById(R.id.main_auto_pager_tab);
		pagerTabStrip.setTabIndicatorColorResource(R.color.pagerTabStrip_TabIndicator);
		ViewAtuoChild view1, view2, view3, view4;
		// Each page receives its index, 0 to 3, so it knows which pump it controls.
		view1 = new ViewAtuoChild(context, 0);
		view2 = new ViewAtuoChild(context, 1);
		view3 = new ViewAtuoChild(context, 2);
		view4 = new ViewAtuoChild(context, 3);

		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		// Tab titles come from preferences in the same order as the pages.
		tabList = spUtil.getPumpNames();	// 获取头标集合
		pagerAdapter = new MyPagerAdapter(context, viewList, tabList);
		autoPumps.setAdapter(pagerAdapter); // 设置页面切换器
	}

	/**
	 * 设置运行方式和起用状态
	 * @param mode 运行方式
	 */
	public void setAutoCustom(int mode) {
		// Every page receives the same mode value.
		for(int i=0; i<viewList.size(); ++i) {
			ViewAtuoChild view = (ViewAtuoChild)viewList.get(i);
			view.setAutoCustom(mode);
		}
	}
}
