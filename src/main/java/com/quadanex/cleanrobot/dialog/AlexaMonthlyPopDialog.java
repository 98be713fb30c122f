/*
 * Builds and shows a popup from the dialog_alexa_pop layout that has one positive button and a
 * remind check box, and that the user cannot cancel. Callers pass an Activity to the constructor,
 * then call builder(), then attach the button listener and call show(). builder() must come first,
 * because every other method uses views and a Dialog that stay null until it runs. A button click
 * closes the popup before the caller's listener runs, and the listener can still read the check
 * box through getRemindCheckBox().
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.CheckUtil;

public class AlexaMonthlyPopDialog {
    private Activity mActivity;
    private Dialog mDialog;
    private LinearLayout mLinearLayout;
    private Button mPositiveButton;
    private CheckBox mRemindCheckBox;
    /**
     * Starts as true, but builder() sets it to false, so after building, show() applies the
     * top-activity check on Android P and later.
     */
    private boolean mIsCancelable = true;

    public AlexaMonthlyPopDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public AlexaMonthlyPopDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_alexa_pop, null);
        // 获取自定义Dialog布局中的控件
        mLinearLayout = (LinearLayout) inflate.findViewById(R.id.dialog_cluttered_room_layout);
        mPositiveButton = (Button) inflate.findViewById(R.id.dialog_positive_button);
        mRemindCheckBox = (CheckBox) inflate.findViewById(R.id.dialog_cluttered_room_remind_checkbox);
        // 定义Dialog布局和参数
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        // The back key and touches outside cannot close the popup, so the user leaves only through
        // the positive button or a call to dismiss().
        mDialog.setCancelable(false);
        mIsCancelable = false;
        mDialog.setCanceledOnTouchOutside(false);
        // 调整dialog背景大小
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_clean_tip_width);
        // The root gets a fixed pixel width from resources and wraps its height, so its width
        // comes from the dimension resource and not from the layout file.
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public boolean getRemindCheckBox() {
        // The views stay referenced after a dismiss, so this still reports the last checked state
        // when called from the button listener.
        return mRemindCheckBox.isChecked();
    }

    public AlexaMonthlyPopDialog setPositiveButton(final View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先关闭窗口，再执行点击事件
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * 显示
     */
    public void show() {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android P and later, a popup that cannot be canceled is not shown when
                // CheckUtil.isTopActivity returns false for this activity's simple class name, and
                // the call returns without any effect.
                if (!mIsCancelable && !CheckUtil.isTopActivity(mActivity.getClass().getSimpleName(), mActivity)) {
                    return;
                }
            }
            mDialog.show();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * 关闭
     */
    public void dismiss() {
        // Does nothing while the activity is null or finishing, which matches the guard in show().
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }
}
