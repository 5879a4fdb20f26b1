/*
 * Supplies list rows for a set of automatic dosing plans, each row showing a plan's index, its
 * start time as HH:MM and its volume in ml. Each plan is a map read by key. getView inflates a row
 * only when no recycled view is offered, and stores a ViewHolder in the view's tag so later calls
 * can reuse it. setPlans swaps the list and asks the list view to redraw.
 */
package com.sysato.dosingpump.comman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysato.dosingpump.R;

import java.util.List;
import java.util.Map;

public class AutoPlanListAdapter extends BaseAdapter {

    /**
     * Each map is read under the keys "index", "timeh", "timem" and "volume". A null list makes
     * getCount throw.
     */
    private List<Map<String, Object>> plans = null;
    private Context context = null;

    public AutoPlanListAdapter(Context context, List<Map<String, Object>> plans) {
        this.plans = plans;
        this.context = context;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its three text views are cached in a holder saved as the tag.
        // A recycled row gets its holder back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.main_auto_child_plan_item,
                    null);
            holder.tvPlanIndex = (TextView) convertView.findViewById(R.id.tv_auto_plan_item_index);
            holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_auto_plan_item_start_time);
            holder.tvVolume = (TextView) convertView.findViewById(R.id.tv_auto_plan_item_volume);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = plans.get(position);
        try {
            holder.tvPlanIndex.setText(map.get("index").toString());
            // %02d needs integer values, for example timeh 7 and timem 5 give "07:05". A missing
            // or non-integer value throws, the catch below swallows the error, and any field not
            // yet set keeps the text the view already had.
            holder.tvStartTime.setText(String.format("%02d:%02d", map.get("timeh"), map.get("timem")));
            holder.tvVolume.setText(String.format("%d ml", map.get("volume")));
        } catch (Exception e) {

        }
        return convertView;
    }

    /**
     * Stores the given list reference itself, then notifyDataSetChanged makes the list view call
     * getCount and getView again.
     */
    public void setPlans(List<Map<String, Object>> plans) {
        this.plans = plans;
        notifyDataSetChanged();
    }
}
