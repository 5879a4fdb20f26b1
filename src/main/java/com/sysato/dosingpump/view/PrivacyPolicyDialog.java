/*
 * A full-width dialog that shows a privacy notice with two tappable phrases. Each phrase opens the
 * protocol screen with a different type extra, 1 or 2. Back presses and outside touches do not
 * close the dialog, so only its buttons act. Each button writes a boolean under the key "privacy"
 * to a preference store opened in onCreate: the later button stores true, dismisses and calls the
 * registered listener, and the agree button stores false and dismisses. The span offsets are fixed
 * numbers for each language, so they assume the exact wording of the string resources.
 */
package com.sysato.dosingpump.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysato.dosingpump.R;
import com.sysato.dosingpump.activity.UserProtocolActivity;
import com.sysato.dosingpump.util.SharePreferenceUtil;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    private OnLaterListener onLater;
    /**
     * Created in onCreate, so onClick depends on the dialog having been created first.
     */
    private SharePreferenceUtil spUtil = null;

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public PrivacyPolicyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_dialog);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 获取对话框当前的参数值
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        // With both turned off, only the handlers in onClick can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        spUtil = new SharePreferenceUtil(getContext(),"ksp_f04a_plus");
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_later).setOnClickListener(this);
        findViewById(R.id.tv_agree).setOnClickListener(this);

        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        // The language code picks between two sets of fixed offsets: "zh" uses one set and every
        // other language uses the other.
        String lan = getContext().getResources().getConfiguration().locale.getLanguage();
        String privacy = getContext().getResources().getString(R.string.privacy_policies);
        String content = getContext().getResources().getString(R.string.privacy_personal);
        // Every offset is counted from the end of the privacy text, since that text comes first.
        // Example: with a 20-character prefix in Chinese, the first link covers indices 25 to 36,
        // because its end index 37 is exclusive.
        SpannableString spStr = new SpannableString(privacy+content);

        // 为“用户协议与隐私政策”添加颜色
        spStr.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimaryPressed)),
                privacy.length()+(lan.equals("zh") ? 5 : 11), privacy.length()+(lan.equals("zh") ? 17 : 49), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        //用户协议与隐私政策添加点击
        spStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the protocol screen with type 1. The range matches the colour span above
                // it, so the colour and the tap target cover the same characters.
                getContext().startActivity(new Intent(getContext(), UserProtocolActivity.class)
                        .putExtra("type",1));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // With no underline, the colour span is the only visual mark of the link.
                ds.setUnderlineText(false);
            }
        }, privacy.length()+(lan.equals("zh") ? 5 : 11), privacy.length()+(lan.equals("zh") ? 17 : 49), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // 为“用户隐私政策”添加颜色
        spStr.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimaryPressed)), privacy.length()+(lan.equals("zh") ? 18 : 52), privacy.length()+(lan .equals("zh") ? 28 : 82), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // The second link starts after the first one ends in both languages (18 after 17, 52 after
        // 49), so the two tap targets never overlap. It opens the screen with type 2.
        spStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getContext().startActivity(new Intent(getContext(), UserProtocolActivity.class)
                        .putExtra("type",2));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, privacy.length()+(lan.equals("zh") ? 18 : 52), privacy.length()+(lan.equals("zh") ? 28 :82), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        tvPrivacy.setText(spStr);
        // Without this movement method the clickable spans would not receive taps.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_later:
                // When no listener is set, this button does nothing: no flag is written and the
                // dialog stays open.
                if (onLater != null) {
                    spUtil.putBoolean("privacy",true);
                    dismiss();
                    onLater.onBack();
                }
                break;
            case R.id.tv_agree:
                // Stores false under the same key, the opposite of the later button, and closes
                // without any callback.
                spUtil.putBoolean("privacy",false);
                dismiss();
                break;
            default:
                break;
        }
    }

    public void setOnLater(OnLaterListener onLater) {
        this.onLater = onLater;
    }

    public interface OnLaterListener {
        void onBack();
    }
}
