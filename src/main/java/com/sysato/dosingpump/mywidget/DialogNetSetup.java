/*
 * Shows a dialog for the device's network address and port, loaded from the shared preferences
 * file when the dialog is created. Save stores both values and closes the dialog without touching
 * the live connection. Reconnect hands the values to the Communication singleton and starts it on
 * a new thread, leaving the dialog open and the stored values unchanged. Both paths first check
 * that neither field is empty.
 */
package com.sysato.dosingpump.mywidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.comman.Constants;
import com.sysato.dosingpump.comman.MyApplication;
import com.sysato.dosingpump.comman.MyHandler;
import com.sysato.dosingpump.communication.Communication;
import com.sysato.dosingpump.util.SharePreferenceUtil;

import java.lang.reflect.Field;

public class DialogNetSetup extends Dialog implements android.view.View.OnClickListener{
	private Context context = null;
	
	private Button btnCancel = null;
	private Button btnSave = null;
	private Button btnReconnect = null;
	private TextView tvTitle = null;
	private TextView tvTitleContent = null;

	private EditText etIp = null;
	private EditText etPort = null;
	
	private SharePreferenceUtil spUtil = null;
	private Communication comm = null;

	public DialogNetSetup(Context context) {
		super(context);
		
		this.context = context;
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");	
	}
	
	public DialogNetSetup(Context context, int theme) {
		super(context, theme);
		
		this.context = context;
		spUtil = new SharePreferenceUtil(context, "ksp_f04a_plus");	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_net_setup);

		btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
		btnSave = (Button)findViewById(R.id.btn_dialog_confirm);
		btnReconnect = (Button)findViewById(R.id.btn_net_reconnect);
		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnReconnect.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
		tvTitleContent = (TextView) findViewById(R.id.tv_dialog_title_content);
		tvTitle.setText(context.getResources().getString(R.string.tv_net_setup_title));
		tvTitleContent.setText(context.getResources().getString(R.string.tv_net_setup_title_content));

        etIp = (EditText)findViewById(R.id.et_net_ip_setup);
		etPort = (EditText)findViewById(R.id.et_net_port_setup);

        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.tv_net_setup_title), 	// 字符源
				new Html.ImageGetter() { 															// ImageGetter

					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = MyApplication.getContext().getResources().getDrawable(getResourceID(source));
						LevelListDrawable draw = new LevelListDrawable();
						draw.addLevel(0, 0, drawable);
						draw.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
						return draw;
					}
				}, null);

		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);

		window.setAttributes(lp);	// 加载对话框宽度属性
		window.setTitle(spanned);
		
		// On first use, with nothing stored yet, the fields show a built-in address and the port
		// from Constants.SP_NET_PROT_VALUE.
		etIp.setText(spUtil.getString("sp_net_ip", "10.10.100.254"));
		etPort.setText(String.format("%d", spUtil.getInt("sp_net_port", Constants.SP_NET_PROT_VALUE)));
		
		comm = Communication.getInstance();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_dialog_cancel) {
			DialogNetSetup.this.dismiss();
		} else if(view.getId() == R.id.btn_dialog_confirm) {
			if(editEmptyCheck())
				return;
			
			spUtil.putString("sp_net_ip", etIp.getText().toString());
			// The port is kept as an int, so the text is parsed here; saving only updates the
			// preferences and does not pass the new values to Communication.
			spUtil.putInt("sp_net_port", Integer.parseInt(etPort.getText().toString()));
			DialogNetSetup.this.dismiss();
		} else if(view.getId() == R.id.btn_net_reconnect) {
			if(editEmptyCheck())
				return;

			// Reconnect uses the field values directly rather than the saved ones, so an address
			// can be tried before it is stored.
			comm.setIpPort(etIp.getText().toString(), Integer.parseInt(etPort.getText().toString()));
			// The startStop flag on the shared instance is cleared before it runs, and each press
			// starts another thread running that same instance.
			comm.startStop = false;

			new Thread(comm).start();
		}
	}

	public int getResourceID(String name) {
		int iResID = 0;
		try {
			Field field = R.drawable.class.getField(name);
			iResID = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iResID;	
	}

	/**
	 * Shows a short "failed!" toast for message what 0 and "success!" for 1; any other value is
	 * ignored.
	 */
	private MyHandler handler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				Toast.makeText(DialogNetSetup.this.getContext(), "failed!", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1) {
				Toast.makeText(DialogNetSetup.this.getContext(), "success!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Each empty field gets its own toast naming it, so two toasts appear when both are empty;
	 * returns true if either field is empty.
	 */
	boolean editEmptyCheck() {
		boolean result = false;
		String msgNoneStr = context.getResources().getString(R.string.toa_input_is_none);

		if(etIp.getText().length() == 0) {
			result = true;
			Toast.makeText(context, context.getResources().getString(R.string.tv_net_ip) + " " + msgNoneStr, Toast.LENGTH_SHORT).show();
		}

		if(etPort.getText().length() == 0) {
			result = true;
			Toast.makeText(context, context.getResources().getString(R.string.tv_net_port) + " " + msgNoneStr, Toast.LENGTH_SHORT).show();
		}

		return result;
	}
}
