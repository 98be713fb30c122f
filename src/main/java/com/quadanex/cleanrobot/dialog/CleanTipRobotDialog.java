/*
 * Builds a general prompt from dialog_clean_tip that has a title, a message and up to two buttons,
 * set through chained setters that each return this. builder() must run first, because it inflates
 * the views and creates the Dialog that every setter and show() use. Cancelability defaults to
 * true and changes only through setCancelable(). That flag also decides whether show() checks for
 * the top activity on Android P and later. Each button callback first closes the prompt while the
 * activity is alive, then calls the caller's listener, and a null listener leaves a button that
 * only closes the prompt.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.CheckUtil;

public class CleanTipRobotDialog {
    private Activity mActivity;
    private Dialog mDialog;
    private boolean mIsCancelable = true;
    private LinearLayout mLinearLayout;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private Button mNegativeButton;
    private Button mPositiveButton;
    private EditText mEditText;

    public CleanTipRobotDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public CleanTipRobotDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_clean_tip, null);
        // 获取views
        mLinearLayout = (LinearLayout) inflate.findViewById(R.id.layout_bg);
        mTitleTextView = (TextView) inflate.findViewById(R.id.dialog_text_title);
        mMessageTextView = (TextView) inflate.findViewById(R.id.dialog_text_message);
        mNegativeButton = (Button) inflate.findViewById(R.id.dialog_negative_button);
        mPositiveButton = (Button) inflate.findViewById(R.id.dialog_positive_button);
        mEditText = (EditText) inflate.findViewById(R.id.dialog_edit_text);
        // 定义Dialog布局
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        // 调整dialog背景大小
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_clean_tip_width);
        // Fixed pixel width from resources with a wrapped height, so long messages make the prompt
        // taller, not wider.
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public CleanTipRobotDialog setCancelable(boolean isCancelable) {
        // The flag is kept in step with the Dialog because show() reads mIsCancelable, not the
        // Dialog, to decide on the top-activity check; outside-touch behaviour keeps the Dialog
        // default.
        mIsCancelable = isCancelable;
        mDialog.setCancelable(isCancelable);
        return this;
    }

    public CleanTipRobotDialog setTitle(String msg) {
        // The title is made visible only here, so a prompt built without setTitle keeps the
        // visibility that the layout gives it.
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(msg);
        return this;
    }

    public CleanTipRobotDialog setMessage(CharSequence msg) {
        mMessageTextView.setText(msg);
        return this;
    }

    public CleanTipRobotDialog setPositiveButton(String text, final View.OnClickListener listener) {
        // Delegates with isNeedDismiss set to true, so this form always closes the prompt before
        // the listener runs.
        return setPositiveButton(text, listener, true);
    }

    public CleanTipRobotDialog setPositiveButton(String text, final View.OnClickListener listener, final boolean isNeedDismiss) {
        mPositiveButton.setText(text);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With isNeedDismiss false the prompt stays open after the click, and the listener
                // must close it itself.
                if (isNeedDismiss && mActivity != null && !mActivity.isFinishing()) {
                    mDialog.dismiss();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public CleanTipRobotDialog setNegativeButton(String text, final View.OnClickListener listener) {
        // Like the title, the negative button becomes visible only once it is set, and it always
        // tries to dismiss before calling the listener.
        mNegativeButton.setVisibility(View.VISIBLE);
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    mDialog.dismiss();
                }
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
                // On Android P and later, a prompt made non-cancelable through
                // setCancelable(false) is not shown when CheckUtil.isTopActivity returns false for
                // this activity's simple class name.
                if (!mIsCancelable && !CheckUtil.isTopActivity(mActivity.getClass().getSimpleName(), mActivity)) {
                    return;
                }
            }
            mDialog.show();
        }
    }

    public boolean isShowing() {
        // Needs builder() to have run, otherwise mDialog is null.
        return mDialog.isShowing();
    }
}
