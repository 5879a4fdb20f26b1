/*
 * Hosts a two-page ViewPager under a tab strip: the first page is a ViewChangeRefillChange, the
 * second a ViewChangeRefillRefill, each titled from a string resource. The one-argument
 * constructor inflates the layout, takes the ModbusCommand and Communication singletons and a
 * preferences helper, then builds the pages.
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

public class ViewChangeRefill extends LinearLayout
{
	private ViewPager changeRefill = null;
	private PagerTabStrip pagerTabStrip = null;
	
	private Context context = null;
	private List<View> viewList = null;
	private List<String> tabList = null;
	SharePreferenceUtil spUtil = null;
	ModbusCommand command = null;
	Communication comm = null;
	
	/**
	 * Only calls the parent; no layout or pages are set up here.
	 */
	public ViewChangeRefill(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ViewChangeRefill(Context context)
	{
		super(context);
		inflate(context, R.layout.main_change_refill, this);
		this.context = context;
		initData();
		initView();
	}
	
	public void initData()
	{
		command = ModbusCommand.getInstance();
		comm = Communication.getInstance();
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");
	}
	
	public void initView()
	{
		changeRefill = (ViewPager) findViewById(R.id.main_change_refill_mode);
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.main_change_refill_tab);
		pagerTabStrip.setTabIndicatorColorResource(R.color.pagerTabStrip_TabIndicator);
		
		// Both pages are constructed up front, before either is shown.
		ViewChangeRefillChange vcrChange = new ViewChangeRefillChange(context);
		ViewChangeRefillRefill vcrRefill = new ViewChangeRefillRefill(context);
		viewList = new ArrayList<View>();
		viewList.add(vcrChange);
		viewList.add(vcrRefill);
		
		// Titles are added in the same order as viewList, so index 0 labels the change page and
		// index 1 the refill page.
		tabList = new ArrayList<String>();
		tabList.add(getResources().getString(R.string.vp_change_refill_change_label));
		tabList.add(getResources().getString(R.string.vp_change_refill_refill_label));
		
		changeRefill.setAdapter(new MyPagerAdapter(context, viewList, tabList));
	}
}
