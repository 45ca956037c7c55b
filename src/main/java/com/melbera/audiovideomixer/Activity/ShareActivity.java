/*
 * Preview and share screen for the last mixed video. It plays the file whose path
 * SelectedVideoActivity left in its static strSaveVideo, and the share control sends that file
 * through a chooser as a video stream. It only reads that field, so SelectedVideoActivity must set
 * it before starting this screen.
 */
package com.melbera.audiovideomixer.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

import com.melbera.audiovideomixer.R;

import java.io.File;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setVideoPath(SelectedVideoActivity.strSaveVideo);
        videoView.start();
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.ivShare).setOnClickListener(this);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ivBack) {
            finish();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(SelectedVideoActivity.strSaveVideo)));
        startActivity(Intent.createChooser(intent, "Share Video"));
    }
}
