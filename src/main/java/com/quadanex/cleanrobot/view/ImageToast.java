package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanex.cleanrobot.R;

/**
 * Short toast in the middle of the screen with an icon above one line of text. Without setText
 * it says the action is done. Each show() replaces the toast this object showed before.
 */
public class ImageToast {

    private Context mContext;
    private int mIconResId;
    private String mText;
    private Toast mToast;

    public ImageToast(Context context) {
        this(context, R.drawable.ic_check_white);
        mText = context.getString(R.string.successfully);
    }

    protected ImageToast(Context context, int iconResId) {
        mContext = context;
        mIconResId = iconResId;
    }

    public ImageToast setText(String text) {
        mText = text;
        return this;
    }

    public void show() {
        if (mToast != null) {
            mToast.cancel();
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.toast_image, null);
        ((ImageView) view.findViewById(R.id.toast_image_icon)).setImageResource(mIconResId);
        ((TextView) view.findViewById(R.id.toast_image_text)).setText(mText);
        mToast = new Toast(mContext);
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
