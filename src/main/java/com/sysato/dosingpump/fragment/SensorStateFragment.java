/*
 * Hosts the sensor status screen as two swipeable tabs, liquid then temperature, under a header
 * whose back controls are hidden. initView finds the views and sets the titles before addFragment
 * builds the pages, because the tabs take their text from the pager adapter. It also registers a
 * callback on the shared Communication that switches the header icon between online and offline.
 * dataOperate and errorOperate change the same icon, but only when funcCode is 1.
 */
package com.sysato.dosingpump.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.communication.CommandBackOperate;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.communication.ModbusCommand;

import java.util.ArrayList;
import java.util.List;

public class SensorStateFragment extends Fragment implements CommandBackOperate {
    View view;
    TabLayout tabLayout;
    ViewPager viewPager;
    MyFragmentPagerAdapter mAdapter;
    /**
     * Page order here must match titles, since each position indexes both.
     */
    List<Fragment> list_fragment = new ArrayList<>(); // 定义要装fragment的列表
    TextView headTxtleft;
    TextView headTitle;
    ImageView imgToleft;
    ImageView headState;
    String[] titles;
    LiquidFragment liquidFragment;
    TemperatureFragment temperatureFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.sensorstate_fragment_layout, null);
        initView();
        return view;
    }

    private void initView() {
        imgToleft = (ImageView) view.findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) view.findViewById(R.id.device_list);
        headTitle = (TextView) view.findViewById(R.id.title);
        headState = (ImageView) view.findViewById(R.id.device_state);
        tabLayout = (TabLayout) view.findViewById(R.id.sensor_status_tablayout);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // This screen has no back navigation in its header.
        imgToleft.setVisibility(View.GONE);
        headTxtleft.setVisibility(View.GONE);
        headTitle.setText(getActivity().getString(R.string.itn_bottle_setup));
        // Must be set before addFragment, because setupWithViewPager reads the page titles from
        // the adapter.
        titles = new String[]{getString(R.string.liquid), getString(R.string.temperature)};
        addFragment();
        command = ModbusCommand.getInstance();
        comm = Communication.getInstance();

        comm.setCallBack(new Communication.RequestNetCallBack() {
            @Override
            public void success(Object o) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void connectState(final boolean state) {
                // Nothing to show once the fragment has left its activity.
                if (getActivity() == null) {
                    return;
                }
                // The icon must be changed on the UI thread, so the update is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!state) {
                            headState.setImageResource(R.drawable.device_offline);
                        } else {
                            headState.setImageResource(R.drawable.device_online);
                        }
                    }
                });
            }
        });
    }

    private void addFragment() {
        liquidFragment = new LiquidFragment();
        temperatureFragment = new TemperatureFragment();

        // Page order is liquid, then temperature, matching titles. A new view starts a new list.
        list_fragment.clear();
        list_fragment.add(liquidFragment);
        list_fragment.add(temperatureFragment);

        // The pages are nested in this fragment, so its child manager holds them.
        mAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
        // The adapter is attached before the tabs are linked, so setupWithViewPager can create one
        // tab per page.
        viewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);//设置当前第一页
        // Tab 0 exists because the pager always has two pages at this point.
        tabLayout.getTabAt(0).select();//默认打开第一页
        tabLayout.setSelected(true);//将tab置为选中状态

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void dataOperate() {
        // Only a reply to request code 1 changes the icon.
        if (funcCode == 1) {
            headState.setImageResource(R.drawable.device_online);
        }
    }

    @Override
    public void errorOperate(int errID) {
        if (funcCode == 1) {
            headState.setImageResource(R.drawable.device_offline);
        }
    }

    int funcCode;
    ModbusCommand command = null;
    Communication comm = null;

    /**
     * Serves the pages and tab titles by position from list_fragment and titles.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return list_fragment.get(position);
        }

        @Override
        public int getCount() {
            return list_fragment.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles[position];
        }
    }
}
