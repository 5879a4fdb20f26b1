/*
 * Hosts four tab fragments in one container and switches between them from a RadioGroup, creating
 * each on first use and afterwards only hiding and showing it. The plan-list fragment is kept in a
 * static field so the static set() can forward to it, and onAttachFragment picks up fragments
 * restored by the system so they are reused instead of added again. The plan list is shown first.
 */
package com.sysato.dosingpump.activity.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.fragment.AutoModeFragment;
import com.sysato.dosingpump.fragment.ManualModeFragment;
import com.sysato.dosingpump.fragment.PlanListFragment;
import com.sysato.dosingpump.fragment.SensorStateFragment;

/**
 * 主界面RadioGroup
 */
public class HomeActivity extends BaseActivity{

    RadioGroup radioGroup;

    private AutoModeFragment autoModeFragment;
    private ManualModeFragment manualModeFragment;
    /**
     * Static so set() works without an activity reference; it can outlive one HomeActivity and is
     * replaced on attach or reused by initView.
     */
    public static PlanListFragment planListFragment;
    private SensorStateFragment sensorStateFragment=null;

    /**
     * A placeholder that is never added, so the first setFragment has nothing on screen to hide;
     * afterwards it holds the fragment currently shown.
     */
    Fragment mBeforeFragment=new Fragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initView();
    }

    //全局静态方法
    public static void set(){
        // Does nothing until a plan list exists.
        if(planListFragment !=null){
            planListFragment.set();
        }
    }

    private void initView() {
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.tab_manual:
                        if(manualModeFragment==null){
                            manualModeFragment=new ManualModeFragment();
                        }
                        setFragment(manualModeFragment);
                        break;
                    case R.id.tab_plan:
                        if(planListFragment ==null){
                            planListFragment =new PlanListFragment();
                        }
                        setFragment(planListFragment);
                        break;
                    case R.id.tab_auto:
                        if(autoModeFragment==null){
                            autoModeFragment=new AutoModeFragment();
                        }
                        setFragment(autoModeFragment);
                        break;
                    case R.id.tab_temp:
                        if(sensorStateFragment==null){
                            sensorStateFragment=new SensorStateFragment();
                        }
                        setFragment(sensorStateFragment);
                        break;
                }
            }
        });

        radioGroup.getChildAt(0).setClickable(true);

        // The plan list is shown at start without a tab change event, reusing an existing static
        // instance.
        if(planListFragment ==null){
            planListFragment =new PlanListFragment();
        }

        setFragment(planListFragment);
    }

    private void setFragment(Fragment fragment){
        if(fragment.isAdded()){
            // An added fragment is only shown again, keeping its state, while the first time it is
            // added to the container; commitAllowingStateLoss lets the switch run even after the
            // activity state is saved.
            getSupportFragmentManager().beginTransaction().hide(mBeforeFragment).show(fragment).commitAllowingStateLoss();
        }else {
            getSupportFragmentManager().beginTransaction().hide(mBeforeFragment).add(R.id.content,fragment).commitAllowingStateLoss();
        }
        mBeforeFragment=fragment;
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A plan list restored with this activity replaces the static one of the activity before it.
        if (fragment instanceof PlanListFragment){
            planListFragment=(PlanListFragment)fragment;
        }else if(autoModeFragment==null&&fragment instanceof AutoModeFragment){
            autoModeFragment=(AutoModeFragment)fragment;
        }else if(manualModeFragment==null&&fragment instanceof ManualModeFragment){
            manualModeFragment=(ManualModeFragment) fragment;
        }else if(sensorStateFragment==null&&fragment instanceof SensorStateFragment){
            sensorStateFragment=(SensorStateFragment)fragment;
        }
    }
}
