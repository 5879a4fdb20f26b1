/*
 * Runs a timed guide sequence in which a ViewPager shows the first three guide layouts. A Handler
 * advances one page every 2000 ms and, after the last page, opens EquipmentActivity and finishes.
 * While alive, the activity is registered with the shared ExitApplication, so the back key can
 * close the app through it. A button on the fourth inflated guide layout starts LoginActivity and
 * finishes this activity.
 */
package com.sysato.dosingpump.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.ui.EquipmentActivity;
import com.sysato.dosingpump.comman.ExitApplication;
import com.sysato.dosingpump.comman.MyPagerAdapter;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页面
 *
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "WelcomActivity";
    private ViewPager viewPager;
    private List<View> guideListView;
    private List<ImageView> dotList;
    private int currentIndex = 0;
    SharePreferenceUtil spUtil = null;
    private ExitApplication exitApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initView();
        initDot();
        exitApp = ExitApplication.getInstance();
        exitApp.addActivity(this);
        // Starts the auto-advance loop: each message with what == 1 moves one page and queues the
        // next message.
        demoHandler.sendEmptyMessageDelayed(1, 2000);
    }

    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate, so ExitApplication stops tracking this activity once
        // it is destroyed.
        exitApp.removeActivity(this);
        super.onDestroy();
    }

    public void initView() {
        getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        viewPager = (ViewPager) this.findViewById(R.id.guide_viewpager);
        guideListView = new ArrayList<View>();
        View view1 = new View(this);
        View view2 = new View(this);
        View view3 = new View(this);
        View view4 = new View(this);
        // Inflating against a throwaway LinearLayout with attachToRoot false resolves each
        // layout's root layout parameters without attaching the view anywhere. The pager adds the
        // views itself.
        View vg1 = inflater.inflate(R.layout.guide_view1, new LinearLayout(this), false);
        View vg2 = inflater.inflate(R.layout.guide_view2, new LinearLayout(this), false);
        View vg3 = inflater.inflate(R.layout.guide_view3, new LinearLayout(this), false);
        View vg4 = inflater.inflate(R.layout.guide_view4, new LinearLayout(this), false);
        Button login = (Button) vg4.findViewById(R.id.start_use_app);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(GuideActivity.this, LoginActivity.class);
                GuideActivity.this.startActivity(intent);
                GuideActivity.this.finish();
            }
        });
        // Only these three views make up the pager, so guideListView.size() is 3 and bounds the
        // handler's page count.
        guideListView.add(vg1);
        guideListView.add(vg2);
        guideListView.add(vg3);
        viewPager.setAdapter(new MyPagerAdapter(this, guideListView));
        viewPager.setOnPageChangeListener(this);
    }

    public void initDot() {
        dotList = new ArrayList<ImageView>();
        currentIndex = 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    public void initSetup() {
        spUtil = new SharePreferenceUtil(this, "ksp_f04a_plus");
    }

    private Handler demoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Traced from currentIndex 0: at 2 s it becomes 1 and page 1 is shown, and at 4 s page
            // 2 is shown. At 6 s it reaches 3, equal to the list size, so EquipmentActivity starts
            // and no further message is queued.
            if (msg.what == 1) {
                currentIndex++;
                if (currentIndex >= guideListView.size()) {
                    Intent intent = new Intent();
                    intent.setClass(GuideActivity.this, EquipmentActivity.class);
                    GuideActivity.this.startActivity(intent);
                    GuideActivity.this.finish();
                } else {
                    viewPager.setCurrentItem(currentIndex);
                    demoHandler.sendEmptyMessageDelayed(1, 2000);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handed to ExitApplication.exitApp and then still passed to the default key
            // handling.
            exitApp.exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }
}
