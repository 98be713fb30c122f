/*
 * Plays one YouTube video inside a full-screen activity with a black status bar. onCreate reads
 * the video id from the launching intent and wires the exit image to close the activity. It then
 * starts the player with this activity as its listener. The YouTube library answers through
 * exactly one of the two callbacks: on success the stored id is cued, and on failure the user sees
 * either the library's recovery dialog or a network toast. mVideoId must be set before initialize
 * is called so the success callback can read it.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorrorix.v2.utils.LogUtils;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.quadanex.cleanrobot.R;

public class ActivityYouTobe extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Intent extra key under which callers pass the video id; onCreate reads it.
     */
    public static final String VIDEO_ID = "video_id";

    private static final String TAG = "ActivityYouTobe";

    private String mVideoId; //YouTube Video id

    private YouTubePlayerView mYouTubeView;

    // YouTube API key
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the window flags are in place before
        // the layout is attached.
        setStatusBarColor(Color.BLACK);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtobe);
        Intent intent = getIntent();
        // With no intent or no extra, mVideoId stays null, and the success callback then cues
        // nothing.
        if (intent != null) {
            mVideoId = intent.getStringExtra(VIDEO_ID);
        }

        LogUtils.i(TAG, "mVideoId : " + mVideoId);
        ((ImageView) findViewById(R.id.youtube_exit_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mYouTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // The result arrives later in onInitializationSuccess or onInitializationFailure of this
        // activity.
        mYouTubeView.initialize(DEVELOPER_KEY, this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult eResult) {
        // Recoverable errors get the library's own dialog with RECOVERY_DIALOG_REQUEST; any other
        // error shows a long toast asking the user to check the network.
        if (eResult.isUserRecoverableError()) {
            //播放器初始化错误。 会提供用户可以解决错误问题
            eResult.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            //播放器初始化错误且不可恢复。
            Toast.makeText(this, String.format(getString(R.string.please_check_net)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When wasRestored is true the player already holds its earlier state, so cueing again would
     * reset it; an empty id is skipped as well.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        //初始化播放器
        if (!wasRestored && !TextUtils.isEmpty(mVideoId)) {
            // cueVideo() 在视频框中加载并显示特定视频的视频概览图像
            player.cueVideo(mVideoId);     // 加载指定视频并在视频框中显示其画面。
        }
    }

    protected void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21; older devices keep the default bar.
        // The translucent flag must be cleared and the bar-background flag added for the colour to
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
