/*
 * Shows short toasts from one shared instance, skipping a repeat of the same text within 500 ms
 * and cancelling the previous toast before showing different text.
 */
package com.quadanex.cleanrobot.utils;

import android.widget.Toast;

import com.quadanex.cleanrobot.application.RobotApplication;

public class RobotToast {

    //用于判断Toast出现的频率
    private String mTempStr = "";
    private long lastPressTimer = 0;
    private long timer = 0;

    private Toast toast = null;
    //单例
    private RobotToast() {
    }

    public static RobotToast instance = null;

    public static RobotToast getInstance() {
        if (instance == null)
            instance = new RobotToast();
        return instance;
    }

    public void show(String content) {

        if (toast == null) {
            mTempStr = content;
            lastPressTimer = System.currentTimeMillis();
            toast = Toast.makeText(RobotApplication.getInstance().getContext(),content, Toast.LENGTH_SHORT);
        }else{
            timer = System.currentTimeMillis();
            // A skipped duplicate clears mTempStr, so calls with the same text at 0, 300 and 400
            // ms show, skip, then show again.
            if (mTempStr.equals(content) && timer - lastPressTimer < 500) {
                mTempStr = "";
                lastPressTimer = System.currentTimeMillis();
                return;
            } else {
                toast.cancel();
                toast = Toast.makeText(RobotApplication.getInstance().getContext(),content, Toast.LENGTH_SHORT);
                mTempStr = content;
                lastPressTimer = System.currentTimeMillis();
            }
        }
        toast.show();
    }
}
