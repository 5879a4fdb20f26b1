/*
 * Lets the user rename the four pumps. onCreate reads the stored names with getPumpNames and fills
 * four text fields in list order. Save copies each field back into the same list by position and
 * stores the whole list under the "sp_pump_name" key, while Cancel closes without writing
 * anything.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.MyApplication;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DialogPumpName extends Dialog implements View.OnClickListener{
    private static final String TAG = "WorkActivity";
    private Context context      = null;
    private Button btnCancel     = null;
    private Button btnSave       = null;
    private TextView tvTitle     = null;
    private TextView tvContent   = null;
    private ArrayList<String> nameList = null;
    private ArrayList<EditText> etList = null;
    private SharePreferenceUtil spUtil = null;

    public DialogPumpName(Context context) {
        super(context);
        this.context = context;
        spUtil = new SharePreferenceUtil(context,"ksp_f04a_plus");
    }

    public DialogPumpName(Context context, int theme) {
        super(context, theme);
        this.context = context;
        spUtil = new SharePreferenceUtil(context,"ksp_f04a_plus");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pump_name_setup);
        // Fields are added in pump order below, so position 0 is pump 1 and position 3 is pump 4;
        // both the load loop and the save loop rely on that order.
        etList = new ArrayList<EditText>();
        nameList = new ArrayList<String>();

        btnCancel = (Button)findViewById(R.id.btn_dialog_cancel);
        btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvContent =(TextView)findViewById(R.id.tv_dialog_title_content);

        //-- find et --
        etList.add((EditText)findViewById(R.id.et_pump1_name));
        etList.add((EditText)findViewById(R.id.et_pump2_name));
        etList.add((EditText)findViewById(R.id.et_pump3_name));
        etList.add((EditText)findViewById(R.id.et_pump4_name));

        //-- set title bar --
        Html.fromHtml(context.getResources().getString(R.string.tv_pump_name_title), new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String s) {
                Drawable  da ;
                // Html.fromHtml passes each img tag's src here, and getResourceID maps it to a
                // drawable id in R.
                int id = getResourceID(s);

                da = MyApplication.getContext().getResources().
                        getDrawable(id);

                //后续会设置成level值为0，即显示level为0的图标
                LevelListDrawable lld = new LevelListDrawable();
                lld.addLevel(0, 0, da);
                // An image span sizes itself from these bounds; the intrinsic width and height
                // keep the icon at its natural size.
                lld.setBounds(0, 0, da.getIntrinsicWidth(), da.getIntrinsicHeight());
                return lld;
            }
        }, null);
        tvTitle.setText(context.getResources().getText(R.string.tv_pump_name_title));
        tvContent.setText(context.getResources().getText(R.string.tv_pump_name_title_content));

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The window is 90 percent of the screen width, e.g. 720 px becomes 648 px.
        p.width = (int) (context.getResources().getDisplayMetrics().widthPixels*0.9);
        dialogWindow.setAttributes(p);

        // The stored list must hold at least four names, because each field reads the entry at its
        // own index.
        nameList = spUtil.getPumpNames();
        for (int index=0;index < etList.size();index++){
            etList.get(index).setText(nameList.get(index));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dialog_cancel){
            this.dismiss();
        }else if(v.getId() == R.id.btn_dialog_confirm){
            for (int index=0;index < etList.size();index++){
                // Entries are overwritten in place, so any entries past the fourth are kept and
                // the list order still matches the fields.
                nameList.set(index,etList.get(index).getText().toString());
            }
            // The whole list is written as a single stored object; the dialog closes only after
            // this call returns.
            spUtil.putObject("sp_pump_name",nameList);
            this.dismiss();
        }
    }

    /**
     * Finds a public static field of R.drawable by name through reflection; if the lookup fails,
     * the exception is caught, its stack trace printed and 0 returned.
     */
    public int getResourceID(String name) {
        int drawableId = 0;
        try {
            Class drawable = R.drawable.class;
            Field field = drawable.getField(name);
            drawableId = Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawableId;
    }
}
