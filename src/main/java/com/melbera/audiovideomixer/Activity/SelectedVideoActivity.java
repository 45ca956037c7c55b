/*
 * Lets the user trim a span of a video and replace its sound with a chosen audio file, using an
 * ffmpeg binary run as child processes. onCreate reads the video path and maximum duration from
 * the intent, and bindView wires the trimmer. onActivityResult turns the picked audio Uri into a
 * file path. On save, the handle positions are read into intStartTime, intEndTime and Total, and
 * ShowDialog runs CreateTrimVideo, cutAudio and CreateVideoWithOtherAudio in that order off the UI
 * thread. All three steps share those fields and one timestamped file name.
 */
package com.melbera.audiovideomixer.Activity;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.melbera.audiovideomixer.R;
import com.melbera.audiovideomixer.knowledge4.videotrimmer.K4LVideoTrimmer;
import com.melbera.audiovideomixer.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import com.melbera.audiovideomixer.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import com.melbera.audiovideomixer.utils.Glob;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelectedVideoActivity extends AppCompatActivity implements View.OnClickListener, OnK4LVideoListener, OnTrimVideoListener {
    private static final int PICK_AUDIO = 2000;
    private File file;
    private String path;
    private ImageView ivBack;
    private ImageView ivSave;
    private K4LVideoTrimmer mVideoTrimmer;
    private TextView tvAudioName;
    private ImageView tvAddAudio;
    private String strSelectedVideoPath;
    /**
     * Saving is refused until this is true, and only a successful audio pick with a resolvable
     * path sets it.
     */
    private boolean blnIsAudioSelected = false;
    /**
     * Holds the file path returned by getPath, which cutAudio hands to ffmpeg as its input.
     */
    private String selectedAudioUri;
    /**
     * Always intEndTime minus intStartTime. For example, handle positions 2 and 7 give 5, which
     * every ffmpeg step uses as its -t length.
     */
    private long Total;
    private long intStartTime;
    private long intEndTime;
    public static String strSaveVideo;

    /**
     * Writes only the chosen span of the video to path1, with its sound dropped. -ss before -i
     * seeks the input to intStartTime, -t keeps Total of it, -c copy avoids re-encoding, and -an
     * removes the audio track. The loop drains ffmpeg's merged output until end of stream, so the
     * method returns only once the process has closed its output. An IOException is only printed,
     * so a failure shows up later as a missing output file.
     */
    private void CreateTrimVideo(String path,String path1) {
        Process process = null;
        try {
            process = new ProcessBuilder("/data/data/com.melbera.audiovideomixer/ffmpeg", "-y", "-ss", "" + intStartTime, "-i", path, "-t", "" + Total, "-async", "1", "-strict", "-2", "-c", "copy", "-an", path1).redirectErrorStream(true).start();
            process.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Log.e("vbvb", "---Starting FFMPEG---");
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    Log.e("vbvb", "---" + line + "---");
                } else {
                    Log.e("vbvb", "---Ending FFMPEG---");
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Merges the cut audio in temp.wav with the silent video at path into an mp4 at path1, copying
     * both streams without re-encoding. It needs cutAudio and CreateTrimVideo to have written
     * their files first.
     */
    private void CreateVideoWithOtherAudio(String path,String path1) {
        Process process = null;
        try {
            // -t placed before the first -i applies only to temp.wav, which cutAudio already cut
            // from intStartTime. With no -map, ffmpeg picks the audio from temp.wav because the
            // video input was written with -an.
            process = new ProcessBuilder("/data/data/com.melbera.audiovideomixer/ffmpeg", "-t", "" + Total, "-i", Glob.strAppFolder + Glob.strTempAudio + "/temp.wav", "-i", path, "-acodec", "copy", "-vcodec","copy","-f", "mp4", path1).redirectErrorStream(true).start();
            process.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Log.e("vbvb", "---Starting FFMPEG---");
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    Log.e("vbvb", "---" + line + "---");
                } else {
                    Log.e("vbvb", "---Ending FFMPEG---");
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (process != null) {
            process.destroy();
        }
    }

    private void bindView() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        ivSave = (ImageView) findViewById(R.id.ivSave);
        ivSave.setOnClickListener(this);

        mVideoTrimmer = (K4LVideoTrimmer) findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
            mVideoTrimmer.setMaxDuration(maxDuration);
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setVideoURI(Uri.parse(strSelectedVideoPath));
            mVideoTrimmer.setVideoInformationVisibility(true);
        }
        // Reads the positions once here so Total has a value from the start. onClick reads them
        // again, because the user can move the handles afterwards.
        intStartTime = mVideoTrimmer.getLeftPos();
        intEndTime = mVideoTrimmer.getRightPos();
        Total=(intEndTime-intStartTime);
        tvAddAudio = (ImageView) findViewById(R.id.tvAddAudio);
        tvAddAudio.setOnClickListener(this);
        tvAudioName = (TextView) findViewById(R.id.tvAudioName);
    }

    /**
     * Cuts the picked audio to the same start offset and length as the video span, so sound and
     * picture line up after merging. The result goes to temp.wav in the temporary audio folder.
     */
    private void cutAudio() {
        Process process=null;
        try {
            // -y overwrites a temp.wav left by an interrupted save, which ffmpeg would otherwise
            // ask about on stdin.
            process = new ProcessBuilder("/data/data/com.melbera.audiovideomixer/ffmpeg", "-y", "-ss", "" + intStartTime, "-t", "" + Total, "-i",selectedAudioUri, "-acodec", "copy",Glob.strAppFolder + Glob.strTempAudio+"/temp.wav").redirectErrorStream(true).start();
            process.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Log.e("vbvb", "---Starting FFMPEG---");
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    Log.e("vbvb", "---" + line + "---");
                } else {
                    Log.e("vbvb", "---Ending FFMPEG---");
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Deletes each listed file that still exists and ignores the result of delete.
     */
    private void deleteFiles(File[] filesList) {
        for (int i = 0; i < filesList.length; i++) {
            if (filesList[i].exists()) {
                filesList[i].delete();
            }
        }
    }

    /**
     * Returns the "_data" column, which holds a file path, from the first row matching uri and the
     * optional selection. It returns null when the query gives no cursor or no rows.
     * getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the column. The
     * finally block closes the cursor on every path, including a thrown exception.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @RequiresApi(api = 19)
    public static String getPath(Context context, Uri uri) {
        String str = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split;
            if (isExternalStorageDocument(uri)) {
                split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // A "raw:" id holds the path itself. Other non-numeric ids are not mapped.
                String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                return id.matches("\\d+") ? getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null) : null;
            } else {
                if (isMediaDocument(uri)) {
                    split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // A media type other than image, video or audio leaves contentUri null for
                    // the query.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                str = uri.getLastPathSegment();
            } else {
                str = getDataColumn(context, uri, null, null);
            }
            return str;
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Creates a new Facebook interstitial on every call, replacing the previous instance, and
     * starts loading it. Its listener callbacks do nothing.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            public void onError(Ad ad, AdError adError) {
            }

            public void onAdLoaded(Ad ad) {
            }

            public void onAdClicked(Ad ad) {
            }

            public void onLoggingImpression(Ad ad) {
            }

            public void onInterstitialDisplayed(Ad ad) {
            }

            public void onInterstitialDismissed(Ad ad) {
            }
        });
        interstitialAdFB.loadAd();
    }

    /**
     * Formats milliseconds as mm:ss, adding an unpadded "h:" prefix only for a full hour or more.
     * For 3,725,000 ms, hours is 1, the remaining 125,000 ms give 2 minutes and 5 seconds, so the
     * result is "1:02:05". For 65,000 ms, the result is "01:05".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        int hours = (int) (milliseconds / 3600000);
        int minutes = (int) (milliseconds % 3600000) / 60000;
        int seconds = (int) ((milliseconds % 3600000) % 60000 / 1000);
        String hoursString = "";
        if (hours > 0) {
            hoursString = hours + ":";
        }
        StringBuilder append = new StringBuilder().append(hoursString);
        String minuteString = minutes < 10 ? "0" + minutes : "" + minutes;
        append = append.append(minuteString).append(":");
        String secondsString = seconds < 10 ? "0" + seconds : "" + seconds;
        return append.append(secondsString).toString();
    }

    /**
     * Builds the AdMob interstitial. onAdClosed requests a new ad, so a later
     * showAdmobInterstitial can find one loaded again.
     */
    private com.google.android.gms.ads.InterstitialAd createAdmobInterstitial() {
        com.google.android.gms.ads.InterstitialAd interstitialAdMob = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAdMob.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAdMob.setAdListener(new AdListener() {
            public void onAdClosed() {
                loadAdmobAd();
            }

            public void onAdLoaded() {
            }

            public void onAdOpened() {
            }
        });
        return interstitialAdMob;
    }

    /**
     * Shows the ad only when it has finished loading, so an ad still loading is skipped rather
     * than waited for.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

    /**
     * Follows the same rule for the Facebook ad: nothing shows until isAdLoaded is true.
     */
    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    /**
     * Releases the trimmer's resources before closing the screen.
     */
    public void cancelAction() {
        this.mVideoTrimmer.destroy();
        finish();
    }

    /**
     * Posts the saved-path toast to the UI thread, then opens the video in a viewer app and closes
     * this screen. setDataAndType is used because setting the type alone would clear the data
     * given to the constructor.
     */
    public void getResult(final Uri contentUri) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SelectedVideoActivity.this, getString(R.string.video_saved_at, contentUri.getPath()), Toast.LENGTH_SHORT).show();
            }
        });
        Intent in1 = new Intent(Intent.ACTION_VIEW, contentUri);
        in1.setDataAndType(contentUri, "video/mp4");
        startActivity(in1);
        finish();

    }


    /**
     * Only PICK_AUDIO with RESULT_OK can mark audio as selected. Total is recomputed from the last
     * positions read, and the ad shows only once a usable path was found.
     */
    @RequiresApi(api = 19)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED)
        {
            K4LVideoTrimmer.llayout.setVisibility(View.GONE);
            Toast.makeText(this,"Please Select Audio", Toast.LENGTH_SHORT).show();
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_AUDIO:
                    K4LVideoTrimmer.llayout.setVisibility(View.VISIBLE);
                    blnIsAudioSelected = true;
                    Total=(intEndTime-intStartTime);
                    Log.e("previous", String.valueOf(data.getData()));
                    // ffmpeg needs a plain path, so the content Uri from the picker is mapped to a
                    // file path.
                    selectedAudioUri= getPath(this, data.getData());
                    // An audio whose path getPath cannot find counts as none.
                    if (selectedAudioUri == null) {
                        blnIsAudioSelected = false;
                        K4LVideoTrimmer.llayout.setVisibility(View.GONE);
                        Toast.makeText(this, "Please Select Audio", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Log.e("current",selectedAudioUri);
                    tvAudioName.setText(new File(selectedAudioUri).getName());
                    showAdmobInterstitial();
                    break;
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                onBackPressed();
                return;

            case R.id.ivSave:
                // The handles may have moved since bindView, so the span is read again right
                // before saving.
                intStartTime = mVideoTrimmer.getLeftPos();
                intEndTime = mVideoTrimmer.getRightPos();
                Total=(intEndTime-intStartTime);
                if (blnIsAudioSelected) {
                    new ShowDialog().execute();
                    return;
                }
                Toast.makeText(this, "Please Select Audio First", Toast.LENGTH_SHORT).show();
                return;
            case R.id.tvAddAudio:
                // Asks any app that can return an audio item, and the answer arrives in
                // onActivityResult under PICK_AUDIO.
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PICK_AUDIO);
                return;
            default:
                return;
        }
    }

    /**
     * maxDuration and strSelectedVideoPath must be set before bindView, which passes both to the
     * trimmer. maxDuration stays 10000 unless the intent carries VIDEO_TOTAL_DURATION. The AdMob
     * ad starts loading here so it can be ready by the time audio is picked.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_video);
        Intent intent = getIntent();
        maxDuration = 10000;
        mInterstitialAdMob = createAdmobInterstitial();
        loadAdmobAd();

        if (intent != null) {
            intent.getStringExtra("EXTRA_VIDEO_PATH");
            maxDuration = intent.getIntExtra("VIDEO_TOTAL_DURATION", 10000);

        }

        blnIsAudioSelected = false;
        strSelectedVideoPath = getIntent().getStringExtra("selected_video_path");
        bindView();
    }

    /**
     * runOnUiThread lets this be called from a background thread, since a Toast must be shown on
     * the UI thread.
     */
    public void onError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SelectedVideoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads a new Facebook interstitial each time the screen comes back to the foreground.
     */
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
    }

    public void onTrimStarted() {
    }

    /**
     * Runs the three ffmpeg steps off the UI thread behind a progress dialog that cannot be
     * dismissed, and reports whether the final video file exists.
     */
    private class ShowDialog extends AsyncTask {
        private ProgressDialog progressDialog;

        private ShowDialog() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SelectedVideoActivity.this);
            progressDialog.setTitle("Please Wait");
            progressDialog.setMessage("Creating Your Video");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Object doInBackground(Object[] objects) {
            // One name in HH_mm_ss_yyyy_MM_dd form is shared by the silent temporary video and the
            // saved video, so the merge step finds the file CreateTrimVideo wrote.
            SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss_yyyy_MM_dd");
            Date d = new Date();
            String formattedDate = sdf.format(d);
            // strSaveVideo is public static, so the final path stays readable from other classes
            // after this activity finishes.
            strSaveVideo = Glob.strAppFolder + Glob.strSavedVideo + "/" + formattedDate + ".mp4";
            // Order matters, because the silent video and temp.wav must both exist before
            // CreateVideoWithOtherAudio merges them.
            CreateTrimVideo(strSelectedVideoPath, Glob.strAppFolder + Glob.strTempVideoWithoutAudio + "/" + formattedDate + ".mp4");
            cutAudio();
            CreateVideoWithOtherAudio(Glob.strAppFolder + Glob.strTempVideoWithoutAudio + "/" +formattedDate +".mp4",strSaveVideo);
            // Every file in both temporary folders is removed, not only this save's files.
            // listFiles returns null when a folder does not exist, which is why both results are
            // checked.
            File[] filesList = new File(Glob.strAppFolder + Glob.strTempAudio).listFiles();
            if (filesList != null) {
                deleteFiles(filesList);
            }

            filesList = new File(Glob.strAppFolder + Glob.strTempVideoWithoutAudio).listFiles();
            if (filesList != null) {
                deleteFiles(filesList);
            }
            return new File(strSaveVideo).exists();
        }

        /**
         * This runs on the UI thread after doInBackground returns. Without a saved video, an ffmpeg
         * step failed, and the screen stays.
         */
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            // The boolean from doInBackground is boxed through Boolean.valueOf, which returns the
            // Boolean.FALSE constant for false, so this identity comparison matches a failed save.
            if (o == Boolean.FALSE) {
                Toast.makeText(SelectedVideoActivity.this, "Video Not Created", Toast.LENGTH_SHORT).show();
                return;
            }
            // On success the share screen opens first, then the Facebook ad shows if loaded, and
            // this screen closes.
            startActivity(new Intent(SelectedVideoActivity.this, ShareActivity.class));
            showFBInterstitial();
            finish();
        }
    }

    public void onVideoPrepared() {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Replaced on each onResume by loadFBInterstitialAd.
     */
    private InterstitialAd interstitialAdFB;
    /**
     * Created once in onCreate and reloaded after each close.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;
    /**
     * Set in onCreate and read by bindView as the trimmer's maximum duration.
     */
    private int maxDuration;
}
