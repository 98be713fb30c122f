package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quadanex.cleanrobot.R;

/**
 * Spinner shown while the robot firmware upgrades. builder() must run first. Neither the back key
 * nor an outside touch closes it, so only dismiss() does.
 */
public class UpdateLoadingDialog {

    private Activity mActivity;
    private Dialog mDialog;
    private LinearLayout mLinearLayout;

    public UpdateLoadingDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public UpdateLoadingDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_update_loading, null);
        mLinearLayout = (LinearLayout) inflate.findViewById(R.id.dialog_update_loading_layout);
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    /**
     * Nothing is shown for a finishing activity.
     */
    public void show() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * Skipped while the activity is finishing.
     */
    public void dismiss() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }
}
