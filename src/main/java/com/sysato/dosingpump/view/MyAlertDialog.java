/*
 * A message dialog with a confirm button and, unless type is 1, a cancel button. It reuses the
 * layout of the number-entry dialog. The six-argument constructor stores the title, the message,
 * both labels and the type, and widens the window to 90% of the screen. onCreate inflates the
 * layout, finds the views, wires the buttons and then fills the texts; initView must run first
 * because both later steps use the views it finds. Type 1 hides the cancel button, the edit field
 * and the vertical divider, leaving a notice with a single button.
 */
package com.sysato.dosingpump.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.dosingpump.R;

public class MyAlertDialog extends Dialog {
	String mTitle, mContent,btnCancel,btnContent;
	Context mContext;
	Button btn_cancel, btn_sure;
	EditText editText;
	TextView txt_title,txt_content;
	/**
	 * Read only in initView; 1 is the only value that changes the layout.
	 */
	int type;
	View line;
	// 创建一个OnClickListener的引用
	private MyAlertDialog.OnClickListener mListener;

	public MyAlertDialog(Context context, String title, String content,int type,String cancel,String sure) {
		super(context, R.style.CustomDialog);
		this.mContext = context;
		this.mTitle = title;
		this.mContent = content;
		this.btnCancel=cancel;
		this.btnContent=sure;
		this.type=type;
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		// Example: 720 pixels of screen width give a 648-pixel dialog.
		p.width = (int) (d.widthPixels * 0.9);
		window.setAttributes(p);
	}

	public void setClick(MyAlertDialog.OnClickListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Leaves the texts null and type 0, so every view keeps its layout visibility and the empty
	 * message is hidden by initData.
	 */
	public MyAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	protected MyAlertDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dailog);
		initView();
		initListener();
		initData();
	}

	public void initView() {
		btn_cancel = (Button) findViewById(R.id.cancel);
		btn_sure = (Button) findViewById(R.id.sure);
		txt_title = (TextView) findViewById(R.id.title);
		txt_content = (TextView) findViewById(R.id.dialog_content);
		editText = (EditText) findViewById(R.id.edit_content);
		line=findViewById(R.id.line_vertical);
		if(type==1){
			btn_cancel.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}

	}

	public void initListener() {
		btn_cancel.setOnClickListener(MyclickListener);
		btn_sure.setOnClickListener(MyclickListener);
	}

	public void initData() {
		txt_title.setText(mTitle);
		// The message shows under the title; an empty one takes no room.
		txt_content.setText(mContent);
		txt_content.setVisibility(TextUtils.isEmpty(mContent) ? View.GONE : View.VISIBLE);
		btn_cancel.setText(btnCancel);
		btn_sure.setText(btnContent);
	}

	/**
	 * Cancel calls cancel() and confirm calls QueryAlertInfo(); mListener must be set through
	 * setClick before a click.
	 */
	public View.OnClickListener MyclickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				mListener.cancel();
				break;
			case R.id.sure:
				mListener.QueryAlertInfo();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 回调
	 */
	public interface OnClickListener {
		void cancel();// 取消
		void QueryAlertInfo();// 确定
	}
}
