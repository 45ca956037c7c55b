/*
 * Launch screen. On create it makes the app's three working folders under external storage, so
 * later screens can write into them. It then waits for one of two buttons. My Creation opens the
 * saved-videos list. Select Video asks the system for a video and passes the chosen file's path to
 * SelectedVideoActivity as the "selected_video_path" extra.
 */
package com.melbera.audiovideomixer.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melbera.audiovideomixer.R;
import com.melbera.audiovideomixer.utils.Glob;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int PICK_VIDEO = 1000;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new File(Glob.strAppFolder + Glob.strSavedVideo).mkdirs();
        new File(Glob.strAppFolder + Glob.strTempAudio).mkdirs();
        new File(Glob.strAppFolder + Glob.strTempVideoWithoutAudio).mkdirs();
        findViewById(R.id.btnSelectVideo).setOnClickListener(this);
        findViewById(R.id.btnMyCreation).setOnClickListener(this);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.btnMyCreation) {
            startActivity(new Intent(this, MyCreationActivity.class));
            return;
        }
        // Any click other than My Creation, which in practice means Select Video, starts a
        // GET_CONTENT pick limited to video types. Its answer comes back to onActivityResult under
        // PICK_VIDEO.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_VIDEO);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, SelectedVideoActivity.class);
            // getPath turns the returned file or content Uri into a filesystem path. A cancelled
            // pick never reaches this line, because only RESULT_OK passes.
            intent.putExtra("selected_video_path", SelectedVideoActivity.getPath(this, data.getData()));
            startActivity(intent);
        }
    }
}
