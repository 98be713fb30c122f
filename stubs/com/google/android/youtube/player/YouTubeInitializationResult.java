package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * STAND-IN for the YouTube Android Player API (com.google.android.youtube.player), not the
 * library, which no repository serves here. Why a player could not be initialized.
 */
public enum YouTubeInitializationResult {
    /** No developer key was given; the user cannot mend that. */
    INVALID_KEY(false);

    private final boolean mUserRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        mUserRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return mUserRecoverable;
    }

    /** A dialog telling the user what went wrong; requestCode is not used by this stand-in. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The video player could not start: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
