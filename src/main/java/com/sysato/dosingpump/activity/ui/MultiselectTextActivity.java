/*
 * Lets the user pick any number of rows from a list of names passed as select_list, then returns
 * the choice. The adapter keeps two pieces of state in step on each row tap: selectPositionList
 * holds the tapped rows in tap order, and selectValueList holds a 0/1 flag per row. Rebinding
 * colours the selected rows with the primary colour. Save returns the flag list under
 * select_result_list and finishes.
 */
package com.sysato.dosingpump.activity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.dosingpump.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiselectTextActivity extends BaseActivity {

    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    Button btnSave;

    private List<Map<String, String>> mSelectList;
    String selectTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiselect_text);

        // Each map must hold its row label under "select_name", and the list must be non-null,
        // since the adapter constructor and getItemCount read its size.
        mSelectList = (List<Map<String, String>>) getIntent().getSerializableExtra("select_list");
        selectTitle = getIntent().getStringExtra("select_title");

        imgToleft=findViewById(R.id.head_turn_left);
        headTxtleft=findViewById(R.id.device_list);
        headTitle=findViewById(R.id.title);
        headState=findViewById(R.id.device_state);
        btnSave=findViewById(R.id.btnSave);

        headTxtleft.setVisibility(View.GONE);
        headState.setVisibility(View.GONE);
        headTitle.setText(""+selectTitle);

        RecyclerView recyclerView=findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        mRecyclerViewAdapter=new MultiselectTextRecyclerViewAdapter(this,mSelectList);
        recyclerView.setAdapter(mRecyclerViewAdapter);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flags indexed by row: 1 if selected, 0 if not. The list has seven entries, or
                // one for each row when there are more.
                ArrayList<Integer> selectList = mRecyclerViewAdapter.getSelectValueList();
                for(int i = 0;i<selectList.size();i++){

                }

                Intent intent=new Intent();
                // select_result is always -2 from this screen; the per-row choices travel only in
                // select_result_list.
                intent.putExtra("select_result",-2);
                intent.putIntegerArrayListExtra("select_result_list",selectList);
                setResult(RESULT_OK,intent);
                finish();

            }
        });


        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Declared after onCreate but assigned there before any click can reach the save handler that
     * reads it.
     */
    MultiselectTextRecyclerViewAdapter mRecyclerViewAdapter;

    class MultiselectTextRecyclerViewAdapter extends RecyclerView.Adapter<MultiselectTextRecyclerViewAdapter.ViewHolder> {

        Activity mActivity;
        int mPosition=0;
        /**
         * Row indices currently selected, in tap order; a row never appears twice, because a
         * second tap removes it.
         */
        ArrayList<Integer> selectPositionList=new ArrayList<>();
        ArrayList<Integer> selectValueList=new ArrayList<>();
        private List<Map<String, String>> mSelectList;

        public MultiselectTextRecyclerViewAdapter(Activity mActivity, List<Map<String, String>> mSelectList) {
            this.mActivity = mActivity;
            this.mSelectList = mSelectList;

            // One slot for each of rows 0..6, and for any row after them, all starting unselected.
            // Clicks set them with set(position, …), which needs the slot to exist already.
            selectValueList.add(0,0);
            selectValueList.add(1,0);
            selectValueList.add(2,0);
            selectValueList.add(3,0);
            selectValueList.add(4,0);
            selectValueList.add(5,0);
            selectValueList.add(6,0);
            for (int i = 7; i < mSelectList.size(); i++) {
                selectValueList.add(i,0);
            }
        }

        public ArrayList<Integer> getSelectValueList(){
            return selectValueList;
        }

        public ArrayList<Integer> getSelectPositionList() {
            return selectPositionList;
        }

        public void setSelectPositionList(ArrayList<Integer> selectPositionList) {
            this.selectPositionList = selectPositionList;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView text;

            public ViewHolder(View itemView) {
                super(itemView);
                text=itemView.findViewById(R.id.text);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // getLayoutPosition gives the tapped row index; the first tap selects the
                        // row (flag 1) and the next deselects it (flag 0).
                        int position = getLayoutPosition();
                        if(!selectPositionList.contains(position)){
                            selectPositionList.add(position);
                            selectValueList.set(position,1);
                        }else if(selectPositionList.contains(position)){
                            // The Integer's index is looked up first because remove(int) removes
                            // by index; for example, with [4, 2], tapping row 2 removes index 1,
                            // leaving [4].
                            selectPositionList.remove(selectPositionList.indexOf(position));
                            selectValueList.set(position,0);
                        }

                        // Every row is redrawn so the colours match the new selection.
                        notifyDataSetChanged();
                    }
                });

            }
        }

        @Override
        public MultiselectTextRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_dialog_item,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MultiselectTextRecyclerViewAdapter.ViewHolder holder, int position) {
            holder.text.setText(mSelectList.get(position).get("select_name"));
            // reset first so a deselected item loses its highlight even when nothing is selected
            holder.text.setTextColor(ActivityCompat.getColor(mActivity, R.color.black));
            // A row turns colorPrimary as soon as a match is found in selectPositionList, and the
            // break keeps later non-matching entries from turning it back to black.
            for(int i = 0;i< selectPositionList.size();i++){
                if(selectPositionList.get(i)==(position)){
                    holder.text.setTextColor(ActivityCompat.getColor(mActivity, R.color.colorPrimary));
                    break;
                }else{
                    holder.text.setTextColor(ActivityCompat.getColor(mActivity, R.color.black));
                }
            }

        }

        @Override
        public int getItemCount() {
            // The row count follows the passed list, while the flag list is always at least seven
            // long.
            return mSelectList.size();
        }
    }

}
