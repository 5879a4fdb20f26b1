/*
 * An ArrayAdapter of CharSequence items for spinners, built on the given row layout and array.
 * getDropDownView is overridden to return the recycled view it receives without changing it, and
 * returns null when none is passed.
 */
package com.sysato.dosingpump.mywidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerArrayAdapter extends ArrayAdapter<CharSequence> {

    private Context context = null;
    private TextView tvContent = null;
    private View view = null;
    private CharSequence[] datas = null;
    public SpinnerArrayAdapter(Context context, int textViewResourceId, CharSequence[] datas ) {
        super(context, textViewResourceId, datas);
        this.context = context;
        // Holds the same array that was passed to super as the adapter's data.
        this.datas = datas;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // No row is inflated or bound here, so a recycled view keeps the text it was last given.
        return convertView;
    }

}
