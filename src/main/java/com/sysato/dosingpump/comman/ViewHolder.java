/*
 * Holds the three text views of one plan row so that AutoPlanListAdapter can reuse them from the
 * row's tag instead of looking them up each time.
 */
package com.sysato.dosingpump.comman;

import android.widget.TextView;

class ViewHolder {
    public TextView tvPlanIndex;
    public TextView tvStartTime;
    public TextView tvVolume;
}
