package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * STAND-IN for the Android-PickerView library (com.bigkoo.pickerview), not the library, which no
 * repository serves here. Receives the time chosen in a TimePickerView.
 */
public interface OnTimeSelectListener {

    /** v is the confirm button when the user confirmed, else null. */
    void onTimeSelect(Date date, View v);
}
