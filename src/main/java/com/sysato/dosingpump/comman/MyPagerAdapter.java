/*
 * Supplies a fixed list of page views to a ViewPager. instantiateItem adds the page's view to the
 * container and returns that same view as the page key, and isViewFromObject matches pages by
 * identity. destroyItem removes the view again. The two-argument constructor gives pages without
 * titles; the three-argument one turns on titles taken from tabList and drawn in the tab-indicator
 * color.
 */
package com.sysato.dosingpump.comman;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.dosingpump.R;

import java.util.List;

/**
 *
 * 自定义的PagerAdapter
 *
 */
public class MyPagerAdapter extends PagerAdapter{
	
	private List<View> viewList=null;
	private List<String> tabList=null;


	/**
	 * Only the constructor sets this flag, so calling setTabList on an adapter built without
	 * titles has no effect on the titles.
	 */
	private boolean hasTitle=false;

	private Context context = null;
	
	public MyPagerAdapter(Context context, List<View> list) {//构造函数
		this.viewList=list;
		this.hasTitle=false;
		this.context = context;
		
	}

	public MyPagerAdapter(Context context, List<View> list,List<String> tabList){                 //构造函数
		this.viewList=list;
		this.tabList=tabList;
		this.hasTitle=true;
		this.context = context;

	}

	@Override
	public int getCount() {
		return this.viewList.size();                 //返回页卡的数量
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}
	public CharSequence getPageTitle(int position){
		if(hasTitle) {
			// Title text comes from tabList at the same position, so tabList needs at least as
			// many entries as viewList.
			SpannableStringBuilder ssb = new SpannableStringBuilder(tabList.get(position));

			Drawable d = context.getResources().getDrawable(R.drawable.ic_launcher);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.pagerTabStrip_TabIndicator));
			// The color covers the whole title. SPAN_EXCLUSIVE_EXCLUSIVE means text inserted later
			// at either edge is left uncolored.
			ssb.setSpan(colorSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;

		}
		return super.getPageTitle(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view by looking up its position in viewList again, so the list must not be
		// reordered while pages are shown.
		container.removeView(viewList.get(position));

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view is inserted at child index 0 and returned as the page key, which lets
		// isViewFromObject match it by identity.
		container.addView(viewList.get(position),0);
		return viewList.get(position);
	}

	public void setTabList(List<String> tlist){
		this.tabList=tlist;
	}
	
}
