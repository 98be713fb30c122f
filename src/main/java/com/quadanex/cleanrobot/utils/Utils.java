/*
 * Holds small UI and value helpers. One pair recolors TimePicker and NumberPicker divider lines
 * through reflection. One helper formats hour and minute as text. Another turns a raw battery
 * reading into either a percentage or a charging level.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.quadanex.cleanrobot.R;

import java.lang.reflect.Field;

public class Utils {

    // 修改时间选择器中间分割线颜色
    public static void setTimePickerDividerColor(Context context, TimePicker timePicker) {
        // The hour, minute and AM/PM pickers carry framework ids, so they are looked up in the
        // "android" package through system resources rather than the app's own.
        Resources systemResources = Resources.getSystem();
        int hourNumberPickerId = systemResources.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = systemResources.getIdentifier("minute", "id", "android");
        int amPmNumberPickerId = systemResources.getIdentifier("amPm", "id", "android");
        // Each id must exist in the TimePicker layout; a null picker reaches
        // setNumberPickerDivider, which calls getChildCount on it.
        NumberPicker mHourSpinner = (NumberPicker) timePicker.findViewById(hourNumberPickerId);
        NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(minuteNumberPickerId);
        NumberPicker mAmPmSpinner = (NumberPicker) timePicker.findViewById(amPmNumberPickerId);
        setNumberPickerDivider(context, mHourSpinner);
        setNumberPickerDivider(context, mMinuteSpinner);
        setNumberPickerDivider(context, mAmPmSpinner);
    }

    /**
     * Sets the private mSelectionDivider field to a ColorDrawable built from theme_transparent.
     * The loop repeats the same assignment once per child, so a picker with zero children is left
     * untouched. Reflection failures are swallowed, leaving the original divider in place.
     */
    public static void setNumberPickerDivider(Context context, NumberPicker numberPicker) {
        int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.theme_transparent));
                dividerField.set(numberPicker, colorDrawable);
                numberPicker.invalidate();
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Only the minute is zero-padded: hour 7, minute 5 gives "7:05", and hour 14, minute 30 gives
     * "14:30".
     */
    public static String getFormatTime(Context context, int hour, int minute) {
        return hour + ":" + String.format("%02d", minute);
    }

    // 计算出充电电量 超出100 为正处于充电状态
    public static int getBatteryLevel(int batteryLevel) {
        if (batteryLevel < 100) {
            return batteryLevel;
        }
        int level;
        int chargeLevel = batteryLevel - 100;
        if (chargeLevel >= 90) {
            level = 4;
        } else if (chargeLevel >= 55) {
            level = 3;
        } else if (chargeLevel > 15) {
            level = 2;
        } else {
            level = 1;
        }
        return level;
    }
}
