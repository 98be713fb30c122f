package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * STAND-IN for the YouTube Android Player API (com.google.android.youtube.player), not the
 * library, which no repository serves here. The player view, usable from a layout: initialize
 * reports to the listener on the main thread after it returns (failure only without a developer
 * key); the player it hands out plays nothing, it shows the id of the cued video in a TextView
 * and keeps it (getCuedVideoId).
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView mVideoText;
    private String mCuedVideoId;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        mVideoText = new TextView(context);
        mVideoText.setTextColor(Color.WHITE);
        mVideoText.setGravity(Gravity.CENTER);
        addView(mVideoText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.INVALID_KEY);
                    return;
                }
                listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                    @Override
                    public void cueVideo(String videoId) {
                        mCuedVideoId = videoId;
                        mVideoText.setText(videoId);
                    }
                }, false);
            }
        });
    }

    /** The id of the video last cued, or null. */
    public String getCuedVideoId() {
        return mCuedVideoId;
    }
}
