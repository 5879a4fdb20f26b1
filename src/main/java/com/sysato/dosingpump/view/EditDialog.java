/*
 * A modal number-entry dialog. The constructors that take strings store the title, the starting
 * value and the button labels, and widen the window to 90% of the screen width. onCreate then
 * inflates the layout, finds the views, fills them and wires the buttons, in that order, because
 * initData and initListener use the views that initView finds. The type field picks the keyboard:
 * 1 allows a decimal point and trims input to one decimal place, 2 allows plain text, and any
 * other value allows digits only. Callers register a callback through setClick and read the entry
 * back through getEditNum, getFloatEditNum or getStringEdit.
 */
package com.sysato.dosingpump.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.dosingpump.R;

public class EditDialog extends Dialog {
	/**
	 * Captured by the constructor and applied in initData; they stay null when a constructor
	 * without strings is used.
	 */
	String title, content,editNum,cancel,sure;
	private Button btnCancel, btnSure;
	private EditText contentEdit;
	private TextView titleTxt, contentTxt;
	private EditDialog.OnClickListener mListener;
	Context context;
	boolean isfloat;
	/**
	 * Set only by the six-argument constructor; otherwise it is 0, which keeps the digits-only
	 * keyboard.
	 */
	int type;

	public EditDialog(Context context) {
		super(context);
	}

	public EditDialog(Context context, int theme) {
		super(context, theme);
	}

	public EditDialog(Context context, String title,String editNum,String cancel,String sure) {
		super(context, R.style.CustomDialog);
		this.context = context;
		this.title = title;
		this.editNum=editNum;
		this.cancel=cancel;
		this.sure=sure;
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		// Example: a screen 1080 pixels wide gives a dialog 972 pixels wide; the cast drops any
		// fraction.
		p.width = (int) (d.widthPixels * 0.9);
		window.setAttributes(p);
	}

	public EditDialog(Context context, String title, String editNum, String cancel, String sure, int type) {
		super(context, R.style.CustomDialog);
		this.context = context;
		this.title = title;
		this.editNum = editNum;
		this.cancel = cancel;
		this.sure = sure;
		this.type = type;
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		p.width = (int) (d.widthPixels * 0.9);
		window.setAttributes(p);
	}

	protected EditDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dailog);
		initView();
		initData();
		initListener();
	}

	private void initData(){
		titleTxt.setText(title);
		contentEdit.setText(""+editNum);
		btnSure.setText(sure);
		btnCancel.setText(cancel);
	}

	/**
	 * Returns -1 for an empty field and otherwise parses the text as a base-ten int, so "42" gives
	 * 42.
	 */
	public int getEditNum(){
		if(contentEdit.getText().toString()!=null&&!contentEdit.getText().toString().equals("")){
			return Integer.parseInt(contentEdit.getText().toString());
		}else
			return -1;
	}

	/**
	 * Decimal counterpart meant for type 1, so "2.5" gives 2.5f, while empty text gives -1.
	 */
	public float getFloatEditNum(){
		if(contentEdit.getText().toString()!=null&&!contentEdit.getText().toString().equals("")){
			// A lone "." is no number: it reads as no entry, as empty text does.
			try {
				return Float.parseFloat(contentEdit.getText().toString());
			} catch (NumberFormatException e) {
				return -1;
			}
		}else
			return -1;
	}

	public String getStringEdit(){
        return ""+contentEdit.getText().toString();
    }

	private void initView() {
		titleTxt = (TextView) findViewById(R.id.title);
		contentEdit=(EditText)findViewById(R.id.edit_content);
		btnCancel = (Button) findViewById(R.id.cancel);
		btnSure = (Button) findViewById(R.id.sure);
		
		titleTxt.setVisibility(View.VISIBLE);
		contentEdit.setVisibility(View.VISIBLE);

		// Digits-only is set first so that any type other than 1 or 2 keeps it; the branches below
		// replace it.
		contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (type == 1){
			contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			// The watcher is added only for decimal input and runs after each edit of the field.
			contentEdit.addTextChangedListener(new TextWatcher() {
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
		} else if (type == 2){
			contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		}

	}

	// Keeps at most one digit after the decimal point
	private void judge (Editable edit) {
		// Only the first dot counts. For "1.25", posDot is 1 and 4-1-1 gives 2 digits after it, so
		// index 3 is deleted, leaving "1.2". Each call removes just the one character right after
		// the first allowed digit.
		String text = edit.toString();
		int posDot = text.indexOf(".");
		if (posDot < 0) return;
		if (text.length() - posDot - 1 > 1) {
			edit.delete(posDot + 2, posDot + 3);
		}
	}

	public void initListener() {
		btnCancel.setOnClickListener(MyclickListener);
		btnSure.setOnClickListener(MyclickListener);
	}

	/**
	 * Both buttons share this listener, which dispatches on view id; setClick must be called
	 * before either button is pressed, since mListener is used without a null check.
	 */
	public View.OnClickListener MyclickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				mListener.cancel();
				break;
			case R.id.sure:
				mListener.sure();
				break;
			default:
				break;
			}
		}
	};

	public void setClick(EditDialog.OnClickListener mListener) {
		this.mListener = mListener;
	}

	public interface OnClickListener {
		 void cancel();
		 void sure();
	}
}
