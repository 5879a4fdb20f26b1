/*
 * Lets the user enter a pump flow with at most one decimal, and turns it into the milliseconds
 * needed to pump 10 ml. The result goes back to the calling activity together with the flow
 * entered. Input that is empty or yields more than 65535 ms is refused with a toast.
 */
package com.sysato.dosingpump.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PumpFlowSetActivity extends AppCompatActivity {

    ImageView imgToleft;
    TextView headTxtleft;
    TextView headTitle;
    ImageView headState;
    Button button;
    EditText editText;
    Context mContext;
    /**
     * Value passed in by the caller; it is shown formatted to one decimal as the starting text.
     */
    double flowvalue;
    String title;
    // The point is the separator that parseDouble and judge expect, whatever the locale.
    DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_flow_set);
        title = getIntent().getStringExtra("title");
        // A missing extra gives 0, which is shown as "0.0".
        flowvalue = getIntent().getDoubleExtra("flow_value", 0);
        mContext = this;
        initView();
        initClick();
    }

    private void initClick() {
        imgToleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is refused before parsing, so the flow is parsed only when text is
                // present.
                if (editText.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, getString(R.string.flow_vlue_is_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                // milliseconds needed to pump 10 ml at the entered flow
                long ml10time;
                try {
                    // 600000 is divided by the flow; for example 12.5 gives 48000 and 10 gives
                    // 60000. An input of 0 divides to Infinity, which casts to Long.MAX_VALUE and
                    // is then refused as too small.
                    ml10time = (long) (10 * 60 * 1000 / Double.parseDouble(editText.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    // a point alone is no flow
                    Toast.makeText(mContext, getString(R.string.flow_vlue_is_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                // 65535 is the largest unsigned 16-bit value, so any flow below about 9.16 is
                // refused; for example 9 gives 66666.
                if (ml10time > 65535) {
                    Toast.makeText(mContext, getString(R.string.flow_vlue_is_too_small), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("ml10time", ml10time);
                // The text is parsed again here; it has already parsed once above, so this cannot
                // throw.
                intent.putExtra("flow_value", Double.parseDouble(editText.getText().toString().trim()));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void initView() {
        imgToleft = findViewById(R.id.head_turn_left);
        headTxtleft = findViewById(R.id.device_list);
        headTitle = findViewById(R.id.title);
        headState = findViewById(R.id.device_state);
        editText = findViewById(R.id.edittxt);
        button = findViewById(R.id.btnSave);

        headTxtleft.setVisibility(View.GONE);
        headTitle.setText(title + getString(R.string.flow_set));
        headState.setVisibility(View.GONE);

        // A decimal number keyboard without the signed flag, so no minus sign can be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                judge(s);
            }
        });

        // Setting the text also fires the watcher, so judge checks the starting value as well.
        editText.setText("" + decimalFormat.format(flowvalue));
    }

    // keeps at most one digit after the decimal point
    private void judge(Editable edit) {
        String text = edit.toString();
        int posDot = text.indexOf(".");
        if (posDot < 0) return;
        // For "12.34" the point is at index 2 and two digits follow it, so the character at index
        // 4 is deleted, leaving "12.3"; the delete fires the watcher again, which checks the
        // result once more.
        if (text.length() - posDot - 1 > 1) {
            edit.delete(posDot + 2, posDot + 3);
        }
    }
}
