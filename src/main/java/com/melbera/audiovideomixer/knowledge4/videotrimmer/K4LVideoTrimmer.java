/*
 * Compound view that plays a video and lets the user choose a range of whole seconds on two seek
 * bars, then cuts that range into a new file with an ffmpeg binary. The host sets both listeners
 * and the max duration, then the video Uri. Once the platform prepares the video, the bars take
 * its length and the range runs from 0 to the furthest end allowed. Bar moves go through setStart
 * or setEnd, which clamp the range and redraw both bars and the time label. Save runs ffmpeg on a
 * thread and reports through OnTrimVideoListener.
 */
package com.melbera.audiovideomixer.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melbera.audiovideomixer.Activity.SelectedVideoActivity;
import com.melbera.audiovideomixer.R;
import com.melbera.audiovideomixer.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import com.melbera.audiovideomixer.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import com.melbera.audiovideomixer.utils.Glob;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class K4LVideoTrimmer extends FrameLayout {
    // The row of the range's start and end bars; SelectedVideoActivity shows it once an audio is picked.
    public static LinearLayout llayout;
    private VideoView mVideoView;
    private TextView mTextTime;
    private SeekBar mStartBar;
    private SeekBar mEndBar;
    private Uri mSrc;
    /**
     * Longest allowed range in milliseconds, while the positions are in seconds; setStart and
     * setEnd divide it by 1000. It must be set before the video is prepared.
     */
    private int mMaxDuration;
    // The video's length and the range's ends, in whole seconds.
    private int mDuration;
    private int mStartPosition;
    private int mEndPosition;
    /**
     * Both listeners are dereferenced without a null check, so they must be set before the video
     * prepares, fails or a button is clicked.
     */
    private OnTrimVideoListener mOnTrimVideoListener;
    private OnK4LVideoListener mOnK4LVideoListener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        llayout = (LinearLayout) findViewById(R.id.llayout);
        mVideoView = (VideoView) findViewById(R.id.video_loader);
        mTextTime = (TextView) findViewById(R.id.textTimeSelection);
        mStartBar = (SeekBar) findViewById(R.id.startBar);
        mEndBar = (SeekBar) findViewById(R.id.endBar);
        // One listener serves both bars. The clamp in setStart or setEnd can move the other bar
        // through showRange. That setProgress calls back here again, but it settles because a
        // second clamp returns the same value and SeekBar stays silent when progress does not
        // change.
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == mStartBar) {
                    setStart(progress);
                } else {
                    setEnd(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mStartBar.setOnSeekBarChangeListener(rangeListener);
        mEndBar.setOnSeekBarChangeListener(rangeListener);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Integer division drops the part second: 12500 ms gives a 12 s length.
                mDuration = mVideoView.getDuration() / 1000;
                // Both bars get the length as their max before the range is set, so the
                // setProgress calls in showRange are not clamped to an older max.
                mStartBar.setMax(mDuration);
                mEndBar.setMax(mDuration);
                // The start is set directly, before setEnd, so that setEnd bounds the end from 0.
                // For example, with a 12 s video and a 10000 ms cap, setEnd(12) gives min(12, 0 +
                // 10) = 10.
                mStartPosition = 0;
                setEnd(mDuration);
                mVideoView.start();
                mOnK4LVideoListener.onVideoPrepared();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The platform's error code `what` becomes part of the message; returning true
                // marks the error as handled.
                mOnTrimVideoListener.onError("Something went wrong reason : " + what);
                return true;
            }
        });
        findViewById(R.id.btSave).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onSaveClicked();
            }
        });
        findViewById(R.id.btCancel).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mOnTrimVideoListener.cancelAction();
            }
        });
    }

    /**
     * The start stays before the end and no further from it than the max duration.
     */
    private void setStart(int start) {
        // Example with a 10 s cap and end 12: setStart(1) gives max(max(0, 12 − 10), min(1, 11)) =
        // 2.
        mStartPosition = Math.max(Math.max(0, mEndPosition - mMaxDuration / 1000), Math.min(start, mEndPosition - 1));
        showRange();
    }

    /**
     * The end stays after the start, within the video and no further from the start than the max
     * duration.
     */
    private void setEnd(int end) {
        // Example continued with start 2: setEnd(1) gives min(min(12, 2 + 10), max(1, 3)) = 3, so
        // the range becomes 2–3.
        mEndPosition = Math.min(Math.min(mDuration, mStartPosition + mMaxDuration / 1000), Math.max(end, mStartPosition + 1));
        showRange();
    }

    private void showRange() {
        mStartBar.setProgress(mStartPosition);
        mEndBar.setProgress(mEndPosition);
        // Positions are seconds, so they are scaled to milliseconds for the timer text, e.g. 2
        // gives "00:02".
        mTextTime.setText(SelectedVideoActivity.milliSecondsToTimer(mStartPosition * 1000L) + " - " + SelectedVideoActivity.milliSecondsToTimer(mEndPosition * 1000L));
    }

    /**
     * The range is cut off the UI thread with the video's own sound; the listener hears of the new
     * file or of the failure from that thread.
     */
    private void onSaveClicked() {
        mOnTrimVideoListener.onTrimStarted();
        mVideoView.pause();
        // The name has one-second resolution, so two saves in the same second get the same name,
        // and ffmpeg's -y overwrites the first file.
        final File file = new File(Glob.strAppFolder + Glob.strSavedVideo, new SimpleDateFormat("HH_mm_ss_yyyy_MM_dd").format(new Date()) + ".mp4");
        final long start = getLeftPos();
        // Both values are whole seconds. A 0–3 range gives "-ss 0 -t 3".
        final long total = getRightPos() - start;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // With -c copy the streams are copied, not re-encoded, so the sound is kept,
                    // but the cut may not start exactly on the chosen second. mSrc.getPath() takes
                    // only the Uri's path part, which is the file path for a file Uri. The binary
                    // is run from a fixed path inside the app's data folder.
                    Process process = new ProcessBuilder("/data/data/com.melbera.audiovideomixer/ffmpeg", "-y", "-ss", "" + start, "-i", mSrc.getPath(), "-t", "" + total, "-c", "copy", file.getPath()).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // stderr is merged into stdout, and all of it is read to the end so the
                    // process cannot stall on a full pipe before waitFor.
                    while (reader.readLine() != null) {
                    }
                    // Only exit code 0 counts as success; any other code, an IOException or an
                    // interruption falls through to onError.
                    if (process.waitFor() == 0) {
                        mOnTrimVideoListener.getResult(Uri.fromFile(file));
                        return;
                    }
                } catch (IOException | InterruptedException ex) {
                    ex.printStackTrace();
                }
                mOnTrimVideoListener.onError("Could not trim the video");
            }
        }).start();
    }

    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener onK4LVideoListener) {
        mOnK4LVideoListener = onK4LVideoListener;
    }

    /**
     * The Uri is kept because onSaveClicked reads its path later. Preparation then runs
     * asynchronously and ends in onPrepared.
     */
    public void setVideoURI(Uri videoURI) {
        mSrc = videoURI;
        mVideoView.setVideoURI(videoURI);
    }

    public void setVideoInformationVisibility(boolean visible) {
        mTextTime.setVisibility(visible ? VISIBLE : GONE);
    }

    public long getLeftPos() {
        return mStartPosition;
    }

    /**
     * Seconds, like getLeftPos.
     */
    public long getRightPos() {
        return mEndPosition;
    }

    public void destroy() {
        mVideoView.stopPlayback();
    }
}
