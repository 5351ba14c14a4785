/*
 * Plays one video with the standard media controls, using the SKILL_TITLE extra as the title. The
 * VIDEO_IS_TIMER flag picks the bundled raw clip through an android.resource URI; otherwise the
 * VIDEO_URL extra is parsed as the source.
 */
package com.brisavik.isoccercoach.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brisavik.isoccercoach.R;

/**
 * Plays VIDEO_URL, or the timer clip in res/raw when VIDEO_IS_TIMER is set.
 */
public class VideoPlayerActivity extends Activity {

    protected VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setTitle(getIntent().getStringExtra("SKILL_TITLE"));

        mVideoView = (VideoView) findViewById(R.id.video_player_view);
        mVideoView.setMediaController(new MediaController(this));
        if (getIntent().getBooleanExtra("VIDEO_IS_TIMER", false)) {
            // The URI is built from the package name and the integer id of the raw resource.
            mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.timer));
        } else {
            mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("VIDEO_URL")));
        }
        mVideoView.start();
    }
}
