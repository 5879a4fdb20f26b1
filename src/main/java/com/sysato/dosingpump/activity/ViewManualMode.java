/*
 * Builds the manual-mode screen: a ViewPager with a manual page and a calibration page, each
 * titled in a tab strip from a string resource. On construction it zeroes the start/stop coils in
 * the shared ModbusCommand, then builds the pages. Selecting a page calls updateNameGears.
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

import java.util.ArrayList;
import java.util.List;

public class ViewManualMode extends LinearLayout implements ViewPager.OnPageChangeListener
{
   
    private Context context = null;
    private ViewPager manualPumps = null;
    private PagerTabStrip pagerTabStrip = null;
    private List<String> tabList = null;
    private List<View> viewList = null;
    private ModbusCommand command = null;
    private Communication comm = null;
    private ViewManualManual pumpPage1 = null;
    private ViewManualCalibrate pumpPage2 = null;

    public ViewManualMode(Context context)
    {
        super(context);
        this.context = context;
        inflate(context, R.layout.main_manual_mode, this);
        initData();
        initView();
        
    }

    public void initData()
    {
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();
        
    	// Coils 11 to 15 are the start/stop coils that ViewManualManualItem addresses as pumpId +
    	// 11, so pumps 0 to 4 begin marked as stopped; only the local array changes and no write
    	// is queued.
    	command.valueCoil[11] = 0;
   	    command.valueCoil[12] = 0;
   	    command.valueCoil[13] = 0;
   	    command.valueCoil[14] = 0;
   	    command.valueCoil[15] = 0;
    }

    public void initView()
    {
    	  manualPumps = (ViewPager)findViewById(R.id.main_manual_mode);
          // Registers this view so onPageSelected runs on each page change.
          manualPumps.setOnPageChangeListener(this);
          pagerTabStrip = (PagerTabStrip)findViewById(R.id.main_manual_pager_tab);
          pagerTabStrip.setTabIndicatorColorResource(R.color.pagerTabStrip_TabIndicator);
          pumpPage1 = new ViewManualManual(context);
          pumpPage2 = new ViewManualCalibrate(context);
          viewList = new ArrayList<View>();
          viewList.add(pumpPage1);
          viewList.add(pumpPage2);
          tabList = new ArrayList<String>();
          tabList.add(getResources().getString(R.string.vp_manual_manual_label));
          tabList.add(getResources().getString(R.string.vp_manual_calibrate_label));
          // viewList and tabList are filled in the same order, so the manual page pairs with its
          // label and the calibration page with its own.
          manualPumps.setAdapter(new MyPagerAdapter(context, viewList, tabList));
    }
   
   /**
    * Unlike the Context constructor, this one neither inflates the layout nor builds the pages.
    */
   public ViewManualMode(Context context, AttributeSet attrs)
   {
       super(context, attrs);
   }

public void updateNameGears()
{

   }

@Override
public void onPageScrollStateChanged(int state)
{
	
}

@Override
public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
{
	
}

@Override
public void onPageSelected(int position)
{
	updateNameGears();
}
}
