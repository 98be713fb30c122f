/*
 * Collects a custom room name from the dialog_custom_room layout through an input box with cancel
 * and confirm buttons. builder() inflates the views, creates the Dialog and wires cancel to
 * dismiss(). setButton() attaches the caller's confirm handler. Confirm does not close the popup,
 * so the handler can read getEditText() and call dismiss() when it chooses. mIsCancelable is never
 * changed from true, so show() never applies the top-activity check, and the Dialog keeps its
 * default cancel settings.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.CheckUtil;

public class CustomRoomDialog {
    private Activity mActivity;
    private Dialog mDialog;
    private RelativeLayout mRelativeLayout;
    private Button mNegativeButton;
    private Button mPositiveButton;
    private EditText mEditText;
    private boolean mIsCancelable = true;

    public CustomRoomDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public CustomRoomDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_custom_room, null);
        // 获取自定义Dialog布局中的控件
        mRelativeLayout = (RelativeLayout) inflate.findViewById(R.id.dialog_custom_layout);
        mNegativeButton = (Button) inflate.findViewById(R.id.dialog_negative_button);
        mPositiveButton = (Button) inflate.findViewById(R.id.dialog_positive_button);
        mEditText = (EditText) inflate.findViewById(R.id.dialog_custom_rename_edit);
        // 定义Dialog布局和参数
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        // Cancel is wired inside builder(), so it closes the popup even when no other setter is
        // called.
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 调整dialog背景大小
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        // Uses the dialog_width dimension rather than the clean tip width, with a wrapped height.
        mRelativeLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public CustomRoomDialog setButton(final View.OnClickListener listener) {
        // No dismiss happens here, so if the handler rejects the input, the popup stays open for
        // the user to edit it.
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public String getEditText() {
        // The result is trimmed, so for example "  Kitchen " comes back as "Kitchen", and text
        // made only of spaces yields an empty string.
        return mEditText.getText().toString().trim();
    }

    /**
     * 显示
     */
    public void show() {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
        // Does nothing while the activity is null or finishing.
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }
}
