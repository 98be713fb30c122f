/*
 * Turns the gathered PickerOptions into a bottom-aligned Dialog whose OK button sets the wheel
 * values on a clone of the start date before calling the listener, so the date part of setDate
 * passes through unchanged.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnDismissListener;

import java.util.Calendar;

/**
 * STAND-IN for the Android-PickerView library (com.bigkoo.pickerview), not the library, which no
 * repository serves here. A time picker dialog built in code: a bar with Cancel and OK over one
 * wheel (WheelColumn) for each of hours, minutes and seconds the options show, at the bottom of
 * the screen. OK hands the time to the OnTimeSelectListener and closes; Cancel closes.
 */
public class TimePickerView {

    private static final int[] FIELDS = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[] MAXIMA = {23, 59, 59};

    private final PickerOptions mOptions;
    private final Calendar mDate;
    private final Dialog mDialog;
    /** The wheels of hours, minutes and seconds; null where the options hide one. */
    private final WheelColumn[] mWheels = new WheelColumn[FIELDS.length];

    public TimePickerView(PickerOptions options) {
        mOptions = options;
        mDate = (Calendar) (options.date != null ? options.date.clone() : Calendar.getInstance());
        Context context = options.context;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());

        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(options.titleBgColor);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        Button submit = new Button(context);
        submit.setText(android.R.string.ok);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData(v);
                mDialog.dismiss();
            }
        });
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        bar.addView(submit);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        wheels.setBackgroundColor(options.bgColor);
        wheels.setPadding(padding, padding, padding, padding);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                options.contentTextSize, context.getResources().getDisplayMetrics());
        for (int i = 0; i < FIELDS.length; i++) {
            // Only type indexes 3 to 5 are read, so the year, month and day flags show nothing in
            // this stub, unlike the library, which builds date wheels for them.
            if (!options.type[i + 3]) {
                continue;
            }
            WheelColumn wheel = new WheelColumn(context, MAXIMA[i], mDate.get(FIELDS[i]));
            wheel.setLook(textSize, options.lineSpacingMultiplier, options.textColorCenter,
                    options.textColorOut, options.dividerColor, options.textXOffset[i + 3]);
            wheel.setLabel(options.labels[i + 3], options.centerLabel);
            wheel.setCyclic(options.cyclic);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mWheels[i] = wheel;
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // This stub always uses a Dialog, unlike the library, which by default adds its view to
        // the activity's decor view and uses a Dialog only when isDialog is set.
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public TimePickerView setOnDismissListener(final OnDismissListener listener) {
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(TimePickerView.this);
            }
        });
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void show() {
        mDialog.show();
    }

    /** Hands the time the wheels show to the OnTimeSelectListener. */
    public void returnData() {
        returnData(null);
    }

    private void returnData(View v) {
        Calendar date = (Calendar) mDate.clone();
        for (int i = 0; i < FIELDS.length; i++) {
            if (mWheels[i] != null) {
                date.set(FIELDS[i], mWheels[i].getValue());
            }
        }
        mOptions.timeSelectListener.onTimeSelect(date.getTime(), v);
    }
}
