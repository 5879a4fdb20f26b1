/*
 * Builds a menu button as a vertical LinearLayout with an ImageView above a TextView, both with
 * zero padding. Every constructor stores the context and then runs initView, which creates the two
 * children from it, so the image and text setters only work after that call. The layout itself
 * takes clicks and focus, and sizes itself as wrap-content with a layout weight taken from the
 * weight field.
 */
package com.sysato.dosingpump.mywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 此类继承了LinearLayout类，添加一个ImageView和一个TextView，可用于菜单按钮使用
 */

public class BtnImageText extends LinearLayout {
    /**
     * 声明一个ImageView对象
     */
    private ImageView imageView = null;
    /**
     * 声明一个TextView对象
     */
    private TextView textView = null;
    /**
     * 声明一个Context对象
     */
    private Context context = null;
    /**
     * 声明一个LayoutParams对象
     */
    private LinearLayout.LayoutParams params = null;
    /**
     * 此菜单图片文字所占空间的权重参数
     */
    float weight = 1;

    /**
     * 默认构造函数，对菜单图片文字的初始化
     *
     * @param context context
     */
    public BtnImageText(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * 带权重类型参数的构造函数，对菜单图片文字的初始化
     *
     * @param context context
     * @param weight  weight
     */
    public BtnImageText(Context context, float weight) {
        super(context);
        this.context = context;
        // The weight must be set before initView, because initView copies it into the layout
        // params; the other constructors keep the default of 1.
        this.weight = weight;
        initView();
    }

    /**
     * 带菜单文字资源ID参数的构造函数，对菜单图片文字的初始化
     *
     * @param context    context
     * @param textResId R.string资源ID
     */
    public BtnImageText(Context context, int textResId) {
        super(context);
        this.context = context;
        // initView has to run first because setText writes into the TextView it creates.
        initView();
        //设置菜单文字
        setText(textResId);
    }

    /**
     * 带菜单文字和图片资源ID参数的构造函数，对菜单图片文字的初始化
     *
     * @param context     context
     * @param imageResId R.drawable资源ID
     * @param textResId  R.string资源ID
     */
    public BtnImageText(Context context, int imageResId, int textResId) {
        super(context);
        this.context = context;
        initView();
        //设置菜单图片
        setImageResource(imageResId);
        //设置菜单文字
        setText(textResId);
    }

    public BtnImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    /**
     * 初始化菜单图片文字
     */
    public void initView() {
        //创建ImageView和TextView对象
        imageView = new ImageView(context);
        textView = new TextView(context);
        //设置四周边界为0
        imageView.setPadding(0, 0, 0, 0);
        textView.setPadding(0, 0, 0, 0);
        //设置布局方式为垂直方向
        setOrientation(VERTICAL);
        //添加图标和文字
        addView(imageView);
        // Adding the image first puts it above the text in the vertical layout; calling initView
        // again would add a second image and text pair and point the fields at the new ones.
        addView(textView);
        //设置可点击和可获取焦点
        setClickable(true);
        // Clickable and focusable are set on the layout, so the whole button reacts to a press.
        setFocusable(true);
        //设置此菜单图片文字所占空间的权重参数，宽度和高度的设置参数
        params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                weight);
        // When the parent is a horizontal LinearLayout, two buttons with weight 1 split the spare
        // width evenly.
        setLayoutParams(params);
    }

    /**
     * 设置菜单图标
     *
     * @param resid resid
     */
    public void setImageResource(int resid) {
        imageView.setImageResource(resid);
    }

    /**
     * 设置图片背景色
     */
    @Override
    public void setBackgroundColor(int color) {
        // Overrides the layout method so only the icon gets the color; the text and the rest of
        // the layout keep their backgrounds.
        imageView.setBackgroundColor(color);
    }

    /**
     * 设置菜单文字
     *
     * @param text text
     */
    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * 设置菜单文字
     *
     * @param text R.string的资源ID
     */
    public void setText(int text) {
        textView.setText(text);
    }

    /**
     * 设置文字颜色
     */
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
