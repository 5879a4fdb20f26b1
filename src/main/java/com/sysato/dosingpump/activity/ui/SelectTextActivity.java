/*
 * Lists the "select_name" value of each map in the "select_list" extra and lets the user tap one
 * row, which becomes the highlighted row. The tapped index is kept in mPosition, which the adapter
 * uses both to highlight the row and to record taps, and which the confirm handler returns to the
 * caller. The "only_time" extra decides what confirm does: mode 1 returns the index directly, mode
 * 2 first checks "day_value" against the chosen number, and any other value leaves the screen
 * open.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;

import java.util.List;
import java.util.Map;

public class SelectTextActivity extends BaseActivity {

    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;

    TextView headConfirm;
    LinearLayout programmerHintLayout;

    RecyclerView recyclerView;

    private List<Map<String, String>> mSelectList;
    String selectTitle;
    int onlyTime;
    double liquid;
    int isMonitorAccessories;

    String pName;
    boolean isworknum;

    Context mContext;

    /**
     * Starting at 0 means the first row is highlighted, and it is returned if confirm is pressed
     * without a tap.
     */
    int mPosition = 0;
    /**
     * Nothing in this class assigns this field again, so confirm always sends -1 as
     * "text_position".
     */
    int textPosition = -1;
    int mNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_text);
        mContext = this;
        initView();
    }

    private void initView() {
        imgToleft = (ImageView) findViewById(R.id.head_turn_left);
        headTxtleft = (TextView) findViewById(R.id.device_list);
        headTitle = (TextView) findViewById(R.id.title);
        headState = (ImageView) findViewById(R.id.device_state);

        headConfirm = (TextView) findViewById(R.id.confirm);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        programmerHintLayout = (LinearLayout) findViewById(R.id.programmer_mode_hint);

        imgToleft.setVisibility(View.VISIBLE);
        headState.setVisibility(View.GONE);
        headConfirm.setVisibility(View.VISIBLE);

        pName = getIntent().getStringExtra("nickname");

        // The list is required: getItemCount calls size() on it with no null check.
        mSelectList = (List<Map<String, String>>) getIntent().getSerializableExtra("select_list");

        selectTitle = getIntent().getStringExtra("select_title");
        onlyTime = getIntent().getIntExtra("only_time",0);

        // selectTitle must be present. Only the screen titled with the work-mode string shows the
        // extra hint layout.
        if (selectTitle.equals(getString(R.string.work_mode_set))) {
            programmerHintLayout.setVisibility(View.VISIBLE);
        }

        // liquid is read only by mode 2, and it stays 0.0 when the extra is absent.
        if (getIntent().getStringExtra("day_value") != null ){
            liquid = Double.parseDouble(getIntent().getStringExtra("day_value"));
        }

        headTitle.setText(selectTitle + "");

        // The back arrow is always visible, but the back text appears only when a non-empty
        // nickname was passed in.
        if (pName != null && !pName.equals("")){
            headTxtleft.setVisibility(View.VISIBLE);
            headTxtleft.setText(getString(R.string.back));
        }else{
            headTxtleft.setVisibility(View.GONE);
        }

        LinearLayoutManager manager = new LinearLayoutManager(SelectTextActivity.this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new SelectTextRecyclerViewAdapter());


        headConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception here, such as a non-numeric "select_name" in mode 2, is caught
                // without any message, and the screen stays open.
                try{
                    switch (onlyTime){
                        case 1:
                            Intent intent = new Intent();
                            // The caller receives the list index, not the row's text.
                            intent.putExtra("select_result", mPosition);
                            intent.putExtra("text_position", textPosition);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case 2:
                            // Example: liquid 10 with a chosen value of "4" gives 2.5, so the
                            // entry is accepted. liquid 1 with "4" gives 0.25, so the user sees
                            // the work-number message instead.
                            if (liquid / Double.parseDouble(mSelectList.get(mPosition).get("select_name")) < 0.5) {
                                Toast.makeText(mContext, getString(R.string.input_must_limit_work_num), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent1 = new Intent();
                            intent1.putExtra("select_result", mPosition);
                            intent1.putExtra("text_position", textPosition);
                            setResult(RESULT_OK, intent1);
                            finish();
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){

                }


            }
        });

        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        headTxtleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }

    class SelectTextRecyclerViewAdapter extends RecyclerView.Adapter<SelectTextRecyclerViewAdapter.ViewHolder> {
        @Override
        public SelectTextRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dialog_item, parent, false);
            return new SelectTextRecyclerViewAdapter.ViewHolder(v);
        }



        @Override
        public void onBindViewHolder(SelectTextRecyclerViewAdapter.ViewHolder holder, final int position) {

            holder.text.setText(mSelectList.get(position).get("select_name"));
            // Only the row at mPosition gets the primary color. The other rows are reset to black
            // because recycled views keep their old color.
            if (mPosition == position){
                holder.text.setTextColor(ActivityCompat.getColor(SelectTextActivity.this,R.color.colorPrimary));
            }else{
                holder.text.setTextColor(ActivityCompat.getColor(SelectTextActivity.this,R.color.black));
            }
        }

        @Override
        public int getItemCount() {
            return mSelectList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            LinearLayout layout;
            public ViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.text);
                layout = (LinearLayout) itemView.findViewById(R.id.layout_select);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped position replaces the selection, and notifyDataSetChanged
                        // rebinds every row so the highlight moves from the old row to the new
                        // one.
                        mPosition = getLayoutPosition();

                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
