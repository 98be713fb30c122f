/*
 * Shows a fingerprint prompt whose title and icon switch between a normal look and an error look,
 * with an error message line and an optional cancel text. The constructor creates no views, so
 * builder() must run before setErrorMsg, setErrorImage or any other method. The back key cannot
 * close the prompt, so it closes through the cancel text or dismiss(). show() does nothing while
 * the prompt is already showing. On Android P and later it also checks the top activity, with no
 * cancelable flag involved.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.CheckUtil;

public class FingerPrintDialog {

    private Activity mActivity;
    private Dialog mDialog;
    private TextView mTitleText;
    private ImageView mFingerImage;
    private TextView mCancelText;
    private TextView mErrorMsg;

    public void setErrorMsg(String tErrorMsg) {
        // Changes only the error line, and the title and icon change separately through
        // setErrorImage().
        mErrorMsg.setText(tErrorMsg);
    }


    public void setErrorImage(boolean isError) {
        // true sets the retry title with the red icon, and false restores the app name with the
        // white icon, so repeated calls can switch between the two states.
        if (isError) {
            mTitleText.setText(mActivity.getString(R.string.login_fingerprint_retry));
            mFingerImage.setImageResource(R.drawable.ic_finger_prient_red);
        } else {
            mTitleText.setText(mActivity.getString(R.string.app_name));
            mFingerImage.setImageResource(R.drawable.ic_fingerprint_white_big);
        }
    }


    public FingerPrintDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public FingerPrintDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.fingerprint_dialog, null);
        // 获取自定义Dialog布局中的控件
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        mDialog.setCancelable(false);
        // Held only locally because builder() is the one place that resizes the root.
        LinearLayout mLinearLayout = (LinearLayout) inflate.findViewById(R.id.fingerprint_dialog);
        mCancelText = (TextView) inflate.findViewById(R.id.cancel);
        mFingerImage = (ImageView) inflate.findViewById(R.id.dialog_finger_image);
        mTitleText = (TextView) inflate.findViewById(R.id.dialog_finger_tv_title);
        mErrorMsg = (TextView) inflate.findViewById(R.id.error_msg);
        // 调整dialog背景大小
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        // Fixed width from dialog_width with a wrapped height.
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public FingerPrintDialog setNegativeButton(final View.OnClickListener listener) {
        // The cancel text is made visible only when this setter runs, so without it the user can
        // leave only when the code calls dismiss().
        mCancelText.setVisibility(View.VISIBLE);
        mCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the prompt first while the activity is alive, then calls the listener,
                // which may be null.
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
        // The isShowing check turns a repeated show() into a no-op instead of a second show on the
        // same Dialog.
        if (mActivity != null && !mActivity.isFinishing() && !mDialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The check depends only on the Android version here: on P and later, the prompt
                // is skipped when CheckUtil.isTopActivity returns false.
                if (!CheckUtil.isTopActivity(mActivity.getClass().getSimpleName(), mActivity)) {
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
        if (mActivity != null && !mActivity.isFinishing()) {
            // Does nothing while the activity is null or finishing.
            mDialog.dismiss();
        }
    }
}
