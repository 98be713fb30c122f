package com.google.android.youtube.player;

import android.app.Activity;

/**
 * STAND-IN for the YouTube Android Player API (com.google.android.youtube.player), not the
 * library, which no repository serves here. The activity a YouTubePlayerView lives in; this
 * stand-in needs nothing of it beyond a plain Activity.
 */
public class YouTubeBaseActivity extends Activity {
}
