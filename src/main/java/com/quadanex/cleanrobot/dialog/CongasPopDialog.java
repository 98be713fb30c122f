/*
 * Builds and shows a popup from the dialog_congas_pop layout that has one confirm button and a
 * remind check box, and that the user cannot cancel. The call order is constructor, builder(),
 * setPositiveButton() and show(), and builder() must come first because the other methods
 * dereference the views and the Dialog that it creates. A click closes the popup before the
 * caller's listener runs, and the listener can still query getRemindCheckBox().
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

public class CongasPopDialog {
    private Activity mActivity;
    private Dialog mDialog;
    private LinearLayout mLinearLayout;
    private Button mPositiveButton;
    private CheckBox mRemindCheckBox;
    /**
     * Overwritten with false in builder(), so the top-activity check in show() applies to every
     * built instance on Android P and later.
     */
    private boolean mIsCancelable = true;

    public CongasPopDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public CongasPopDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_congas_pop, null);
        // 获取自定义Dialog布局中的控件
        mLinearLayout = (LinearLayout) inflate.findViewById(R.id.dialog_cluttered_room_layout);
        mPositiveButton = (Button) inflate.findViewById(R.id.dialog_positive_button);
        mRemindCheckBox = (CheckBox) inflate.findViewById(R.id.dialog_cluttered_room_remind_checkbox);
        // 定义Dialog布局和参数
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        // The back key and outside touches are disabled, so the popup closes only through the
        // button or dismiss().
        mDialog.setCancelable(false);
        mIsCancelable = false;
        mDialog.setCanceledOnTouchOutside(false);
        // 调整dialog背景大小
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_clean_tip_width);
        // The width comes from the same dimension resource that the clean tip prompt uses, and the
        // height wraps the content.
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public boolean getRemindCheckBox() {
        return mRemindCheckBox.isChecked();
    }

    public CongasPopDialog setPositiveButton(final View.OnClickListener listener) {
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
                // On Android P and later, show() returns without showing when
                // CheckUtil.isTopActivity returns false for this activity's simple class name.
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
        // Skipped while the activity is null or finishing, the same guard that show() uses.
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }
}
