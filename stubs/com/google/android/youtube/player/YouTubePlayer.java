package com.google.android.youtube.player;

/**
 * STAND-IN for the YouTube Android Player API (com.google.android.youtube.player), not the
 * library, which no repository serves here. A player handed out by a Provider once it has
 * initialized.
 */
public interface YouTubePlayer {

    /** Loads the video with this id and shows it ready to play, without starting it. */
    void cueVideo(String videoId);

    /** Something that gives out a player, such as a YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
