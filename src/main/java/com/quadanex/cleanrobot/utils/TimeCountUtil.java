/*
 * Counts down on a TextView used as a resend-code button. While running, each tick disables the
 * view, paints its text black and shows the whole seconds left. When time runs out, the view
 * returns to the login code label in its accent color and becomes clickable again.
 */
package com.quadanex.cleanrobot.utils;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

/**
 * <p>发送验证码计数工具类</p>
 */
public class TimeCountUtil extends CountDownTimer {
    private TextView mButton;

    /**
     * @param button            按钮
     * @param millisInFuture    倒计时总时间(如60S，120s等)
     * @param countDownInterval 渐近时间(每次倒计时间隔)
     */
    public TimeCountUtil(TextView button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mButton = button;
    }

    @Override
    public void onFinish() {//计时完毕时触发
        mButton.setText(R.string.login_get_code);
        // The alpha byte is 0xff, so the color is fully opaque.
        mButton.setTextColor(0xff3eb1c8);
        mButton.setClickable(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {//计时过程显示
        mButton.setClickable(false);
        mButton.setTextColor(Color.BLACK);
        // Integer division truncates, so 59800 ms shows "(59 s)" and the last tick under one
        // second shows "(0 s)".
        mButton.setText("("+millisUntilFinished/1000+" s)");

    }
}
