package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * STAND-IN for the Android-PickerView library (com.bigkoo.pickerview), not the library, which no
 * repository serves here. The options TimePickerBuilder gathers for a TimePickerView. Arrays are
 * indexed year, month, day, hours, minutes, seconds.
 */
public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    /** The time shown first; null = now. */
    public Calendar date;
    public boolean[] type = {false, false, false, true, true, false};
    public String[] labels = {"", "", "", "", "", ""};
    public int[] textXOffset = new int[6];
    public boolean cyclic = false;
    /** true: the label is drawn once beside the selected item; false: after every item. */
    public boolean centerLabel = true;
    /** Text size of the items, in sp. */
    public int contentTextSize = 18;
    /** Height of an item as a multiple of the text size. */
    public float lineSpacingMultiplier = 1.6f;
    public int textColorCenter = 0xFF2A2A2A;
    public int textColorOut = 0xFFA8A8A8;
    public int dividerColor = 0xFFD5D5D5;
    public int bgColor = Color.WHITE;
    public int titleBgColor = 0xFFF5F5F5;
    /**
     * Kept but unused: the title bar of this picker has no title text (the project sets none), so
     * its size changes nothing.
     */
    public int titleSize = 18;
}
