/*
 * Puts a draggable image button in its own overlay window through the window manager. The
 * constructor adds the window immediately. Touch events move it by updating the shared layout
 * params, and remove takes it off the screen.
 */
package com.selsatix.shalouandroid.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingButton {
    private final WindowManager windowManager;
    private final ImageView floatingView;
    private final WindowManager.LayoutParams params;

    // 触摸监听变量
    private float initialX, initialY;
    /**
     * Window position and raw touch point captured at the last press; each move is measured from
     * these.
     */
    private float touchX, touchY;

    /**
     * 构造函数
     * @param context 上下文
     * @param resId   按钮图标资源 ID
     */
    public FloatingButton(Context context, int resId) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 1. 初始化视图
        floatingView = new ImageView(context);
        floatingView.setImageResource(resId);
        // 图片居中裁剪填满 View
        floatingView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 2. 设置窗口类型
        int LAYOUT_FLAG;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlay windows, while
        // older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // 3. 配置 LayoutParams
        // FLAG_NOT_FOCUSABLE: 按钮不抢占焦点，键盘输入等操作可以穿透到底层应用
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        params = new WindowManager.LayoutParams(
                150, 150, // 默认大小，非全屏
                LAYOUT_FLAG,
                flags,
                PixelFormat.TRANSLUCENT // 支持透明，让 PNG 图片背景透出来
        );

        floatingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        floatingView.setOnTouchListener((v, event) -> handleTouch(event));

        // 计算初始位置并添加到屏幕
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // 默认位置：横向屏幕一半处，纵向靠上
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = screenWidth / 2;
        // On a 1080 by 2400 screen, the start position is x 540, y 300 from the top left corner.
        params.y = screenHeight / 8;

        // Adding an overlay window needs the user's permission to draw over other apps, and the
        // call throws without it.
        windowManager.addView(floatingView, params);
    }

    private boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下时的坐标
                initialX = params.x;
                initialY = params.y;
                touchX = event.getRawX();
                touchY = event.getRawY();
                // 返回 true 表示“我消费了这个事件”，后续移动才会被接收
                return true;

            case MotionEvent.ACTION_MOVE:
                // 计算偏移量并更新位置
                params.x = (int) (initialX + event.getRawX() - touchX);
                params.y = (int) (initialY + event.getRawY() - touchY);
                windowManager.updateViewLayout(floatingView, params);
                return true;

            case MotionEvent.ACTION_UP:
                // 按下时已消费事件，视图不会自行点击：未拖动时在此触发点击
                if (Math.hypot(event.getRawX() - touchX, event.getRawY() - touchY) < ViewConfiguration.get(floatingView.getContext()).getScaledTouchSlop())
                    floatingView.performClick();
                return true;
        }
        return false;
    }

    /**
     * 设置外部点击事件
     */
    public void setOnClickListener(View.OnClickListener listener) {
        floatingView.setOnClickListener(listener);
    }

    /**
     * 销毁悬浮按钮
     */
    public void remove() {
        if (floatingView != null) {
            try {
                // Removing a view that is no longer attached throws IllegalArgumentException, so a
                // repeated remove call is ignored.
                windowManager.removeView(floatingView);
            } catch (IllegalArgumentException e) {
                // View 可能已经被移除
            }
        }
    }
}
