package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.CheckUtil;

/**
 * The app's standard dialog: a title, a message, an optional text field and up to two buttons.
 * Call builder() first, because every setter uses the views found there. The title, the text
 * field and the negative button show only once they are set.
 */
public class RobotDialog {
    private Activity mActivity;
    private Dialog mDialog;
    private boolean mIsCancelable = true;
    private LinearLayout mLinearLayout;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private EditText mEditText;
    private Button mNegativeButton;
    private Button mPositiveButton;

    public RobotDialog(Activity tActivity) {
        mActivity = tActivity;
    }

    public RobotDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_robot, null);
        mLinearLayout = (LinearLayout) inflate.findViewById(R.id.dialog_robot_layout);
        mTitleTextView = (TextView) inflate.findViewById(R.id.dialog_text_title);
        mMessageTextView = (TextView) inflate.findViewById(R.id.dialog_text_message);
        mEditText = (EditText) inflate.findViewById(R.id.dialog_edit_text);
        mNegativeButton = (Button) inflate.findViewById(R.id.dialog_negative_button);
        mPositiveButton = (Button) inflate.findViewById(R.id.dialog_positive_button);
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        // Until setPositiveButton is called, the positive button only closes the dialog.
        setPositiveButton(mActivity.getString(R.string.ok), null);
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    /**
     * The flag also gates show(): when it is false on Android 9 and above, the dialog appears only
     * if this activity is on top.
     */
    public RobotDialog setCancelable(boolean isCancelable) {
        mIsCancelable = isCancelable;
        mDialog.setCancelable(isCancelable);
        return this;
    }

    public RobotDialog setCanceledOnTouchOutside(boolean isCanceled) {
        mDialog.setCanceledOnTouchOutside(isCanceled);
        return this;
    }

    public RobotDialog setTitle(String title) {
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(title);
        return this;
    }

    /**
     * Takes a String or a SpannableString (for inline icons). An empty message hides the line.
     */
    public RobotDialog setMessage(CharSequence msg) {
        mMessageTextView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        mMessageTextView.setText(msg);
        return this;
    }

    /**
     * The message is centred by default. This aligns it to the start, for long text.
     */
    public RobotDialog setMessageGravity() {
        mMessageTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return this;
    }

    /**
     * Shows the text field holding text, with the cursor at its end.
     */
    public RobotDialog setEditText(String text) {
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setText(text);
        mEditText.setSelection(mEditText.getText().length());
        return this;
    }

    public RobotDialog setEditTextHint(String hint) {
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setHint(hint);
        return this;
    }

    /**
     * Limits the field to maxLength characters (not bytes).
     */
    public RobotDialog setEditMaxLength(int maxLength) {
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return this;
    }

    /**
     * Leading and trailing spaces are removed, so blank input returns an empty string.
     */
    public String getEditText() {
        return mEditText.getText().toString().trim();
    }

    public RobotDialog setPositiveButton(String text, final View.OnClickListener listener) {
        return setPositiveButton(text, listener, true);
    }

    /**
     * Pass isNeedDismiss as false to keep the dialog open after the click, for example when the
     * listener checks input first. Otherwise the dialog closes before the listener runs.
     */
    public RobotDialog setPositiveButton(String text, final View.OnClickListener listener, final boolean isNeedDismiss) {
        mPositiveButton.setText(text);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNeedDismiss) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * The negative button always closes the dialog before the listener runs.
     */
    public RobotDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mNegativeButton.setVisibility(View.VISIBLE);
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * Nothing is shown for a finishing activity.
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
     * Skipped while the activity is finishing.
     */
    public void dismiss() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }
}
