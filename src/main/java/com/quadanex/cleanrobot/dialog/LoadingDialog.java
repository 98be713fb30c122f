/*
 * Displays a fixed-size loading popup from dialog_loading with one scrolling line of text and
 * either a progress bar or a result image. After builder(), callers switch between setLoading()
 * and setSuccess(). Each of these shows one of the two views and hides the other, while setText()
 * updates the line. Back presses and outside touches are ignored, so the popup stays up until
 * dismiss() is called.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

public class LoadingDialog {

    private Activity mActivity;
    private Dialog mDialog;
    private RelativeLayout mRelativeLayout;
    private TextView mTitleText;
    private ImageView mImageView;
    private ProgressBar mProgressBar;

    public LoadingDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public LoadingDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_loading, null);
        // 获取自定义Dialog布局中的控件
        mRelativeLayout = (RelativeLayout) inflate.findViewById(R.id.dialog_loading_layout);
        mTitleText = (TextView) inflate.findViewById(R.id.dialog_loading_text);
        mImageView = (ImageView) inflate.findViewById(R.id.dialog_loading_image);
        mProgressBar = (ProgressBar) inflate.findViewById(R.id.dialog_loading_progress_bar);
        // 定义Dialog布局和参数
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        // A marquee only scrolls on a single line, and selecting the view starts it without the
        // view needing real focus.
        mTitleText.setSingleLine(true);
        mTitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE); // 跑马灯显示
        mTitleText.setFocusable(true);
        // -1 makes the marquee repeat without end rather than stop after a set number of passes.
        mTitleText.setMarqueeRepeatLimit(-1);
        mTitleText.setFocusableInTouchMode(true);
        mTitleText.setSelected(true);
        // 调整dialog背景大小
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_loading_width);
        int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_loading_height);
        // Unlike the other popups, the height is fixed too, so long text scrolls instead of making
        // the box grow.
        mRelativeLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        return this;
    }

    public LoadingDialog setText(String text) {
        mTitleText.setText(text);
        return this;
    }

    public LoadingDialog setLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
        mImageView.setVisibility(View.GONE);
        return this;
    }

    public LoadingDialog setSuccess() {
        mProgressBar.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 显示
     */
    public void show() {
        // No activity state check is made before showing, unlike in dismiss().
        mDialog.show();
    }

    /**
     * 关闭
     */
    public void dismiss() {
        // The activity must be non-null, because it is dereferenced with no null check, and while
        // it is finishing the call does nothing.
        if (mActivity.isFinishing()) {
            return;
        }
        mDialog.dismiss();
    }

    /**
     * 判断是否显示
     *
     * @return 是否显示
     */
    public boolean isShowing() {
        // Needs builder() to have run, otherwise mDialog is null.
        return mDialog.isShowing();
    }
}
