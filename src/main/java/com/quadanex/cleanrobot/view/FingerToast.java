package com.quadanex.cleanrobot.view;

import android.content.Context;

import com.quadanex.cleanrobot.R;

/**
 * Toast for fingerprint sign-in errors: the red fingerprint icon above the error text.
 */
public class FingerToast extends ImageToast {

    public FingerToast(Context context) {
        super(context, R.drawable.ic_finger_prient_red);
    }

    @Override
    public FingerToast setText(String text) {
        super.setText(text);
        return this;
    }
}
