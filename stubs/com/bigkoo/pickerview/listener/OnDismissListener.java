package com.bigkoo.pickerview.listener;

/**
 * STAND-IN for the Android-PickerView library (com.bigkoo.pickerview), not the library, which no
 * repository serves here. Told when a picker closes, whichever way.
 */
public interface OnDismissListener {

    /** o is the picker that closed. */
    void onDismiss(Object o);
}
