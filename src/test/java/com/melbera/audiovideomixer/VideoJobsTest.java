/*
 * Robolectric tests of the trimming and audio-mixing paths of SelectedVideoActivity and
 * K4LVideoTrimmer, and of its static helpers getPath and milliSecondsToTimer. Media are generated
 * with the ffmpeg tool of the machine running the tests and measured with ffprobe, so both must be
 * on the PATH. The save tests also need a binary at the path K4LVideoTrimmer runs. Jobs finish on
 * background threads, so the tests poll isFinishing while idling the main looper.
 */
package com.melbera.audiovideomixer;

import static com.melbera.audiovideomixer.AppTest.next;
import static com.melbera.audiovideomixer.AppTest.selectVideo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melbera.audiovideomixer.Activity.SelectedVideoActivity;
import com.melbera.audiovideomixer.Activity.ShareActivity;
import com.melbera.audiovideomixer.knowledge4.videotrimmer.K4LVideoTrimmer;
import com.melbera.audiovideomixer.utils.Glob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    /**
     * stderr is merged so one reader drains all output; a non-zero exit fails the test with that
     * output as the message.
     */
    private static List<String> run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new BufferedReader(new InputStreamReader(process.getInputStream())).lines().collect(Collectors.toList());
        assertEquals(lines.toString(), 0, process.waitFor());
        return lines;
    }

    /** A 6 s video with sound and an 8 s mp3, made with ffmpeg. */
    private static File[] media() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File video = new File(dir, "clip.mp4");
        File song = new File(dir, "song.mp3");
        // The testsrc and sine lavfi sources generate a 6 s 160x120 pattern at 10 fps and a 440 Hz
        // tone, encoded as H.264 with AAC sound.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=6:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=6:frequency=440", "-c:v", "libx264", "-c:a", "aac", video.getPath());
        // The song runs 8 s, longer than any range, so a mixed audio of the range's length shows
        // it was cut.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=8", "-c:a", "libmp3lame", song.getPath());
        return new File[]{video, song};
    }

    /** One "type,duration" line a stream. */
    private static List<String> streams(File file) throws Exception {
        // csv=p=0 drops the section name, giving lines like "video,3.000000" in stream order.
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration", "-of", "csv=p=0", file.getPath());
    }

    private static void assertStream(String line, String type, double seconds) {
        String[] parts = line.split(",");
        assertEquals(type, parts[0]);
        // The 0.25 s slack allows for durations that ffprobe reports slightly off whole seconds.
        assertEquals(seconds, Double.parseDouble(parts[1]), 0.25);
    }

    /** Tells the trimmer that its video is prepared, as the platform does. */
    private static K4LVideoTrimmer prepared(Activity activity, int durationMs) {
        VideoView videoView = activity.findViewById(R.id.video_loader);
        // The duration is set first because onPrepared reads it from the VideoView. The null
        // player passed next is never used there.
        shadowOf(videoView).setDuration(durationMs);
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        return activity.findViewById(R.id.timeLine);
    }

    private static void setRange(Activity activity, int start, int end) {
        ((SeekBar) activity.findViewById(R.id.startBar)).setProgress(start);
        ((SeekBar) activity.findViewById(R.id.endBar)).setProgress(end);
    }

    private static void waitForFinish(Activity activity) throws Exception {
        // Waits up to 300 × 100 ms, which is 30 s, idling the main looper each round so results
        // posted from the job's thread run. The last idle runs anything posted after finish.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trimmerRangeStaysWithinTheVideoAndTheMaxDuration() throws Exception {
        SelectedVideoActivity activity = selectVideo(new File("clip.mp4"));
        // 12500 ms makes a 12 s video. The end starts at 10, not 12, which shows a 10 s cap set by
        // SelectedVideoActivity.
        K4LVideoTrimmer trimmer = prepared(activity, 12500);
        assertEquals(10, trimmer.getRightPos());
        // Start 4 is kept. The SeekBar clamps 13 to its max of 12, and 12 − 4 fits the cap, giving
        // 4–12.
        setRange(activity, 4, 13);
        assertArrayEquals(new long[]{4, 12}, new long[]{trimmer.getLeftPos(), trimmer.getRightPos()});
        // Start 1 is raised to 12 − 10 = 2 to stay within the cap, then end 1 is raised to start +
        // 1 = 3.
        setRange(activity, 1, 1);
        assertArrayEquals(new long[]{2, 3}, new long[]{trimmer.getLeftPos(), trimmer.getRightPos()});
        assertEquals("00:02 - 00:03", ((TextView) activity.findViewById(R.id.textTimeSelection)).getText().toString());

        // The error listener forwards `what` in the message, and SelectedVideoActivity shows it as
        // a toast.
        shadowOf((VideoView) activity.findViewById(R.id.video_loader)).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Something went wrong reason : 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trimmerSaveCutsTheRangeWithItsSoundAndOpensIt() throws Exception {
        SelectedVideoActivity activity = selectVideo(media()[0]);
        prepared(activity, 6000);
        // A 0–3 range runs "-ss 0 -t 3", so both streams of the saved file should last about 3 s.
        setRange(activity, 0, 3);
        activity.findViewById(R.id.btSave).performClick();
        waitForFinish(activity);
        Intent view = shadowOf(activity).getNextStartedActivity();
        File saved = new File(view.getData().getPath());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Glob.strAppFolder + Glob.strSavedVideo, saved.getParent());
        List<String> streams = streams(saved);
        assertStream(streams.get(0), "video", 3);
        assertStream(streams.get(1), "audio", 3);
        // SelectedVideoActivity builds this toast from getResult, using the video_saved_at string
        // with the saved path.
        assertEquals(activity.getString(R.string.video_saved_at, saved.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAndBackFinishTheScreen() throws Exception {
        // Neither button needs a prepared video, so a path that doesn't exist is enough.
        SelectedVideoActivity activity = selectVideo(new File("clip.mp4"));
        activity.findViewById(R.id.btCancel).performClick();
        assertTrue(activity.isFinishing());
        activity = selectVideo(new File("clip.mp4"));
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveMixesTheAudioIntoTheRangeAndShareSendsIt() throws Exception {
        File[] media = media();
        SelectedVideoActivity activity = selectVideo(media[0]);
        prepared(activity, 6000);
        // The range 1–4 is set before the audio pick, and the mixed audio must last its 3 s, not
        // the song's 8 s.
        setRange(activity, 1, 4);
        activity.findViewById(R.id.tvAddAudio).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(media[1])));
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.tvAudioName)).getText().toString());
        // Picking an audio reveals the trimmer's bar row through the static llayout.
        assertEquals(View.VISIBLE, K4LVideoTrimmer.llayout.getVisibility());
        // A temp.wav left by an interrupted save is overwritten.
        new File(Glob.strAppFolder + Glob.strTempAudio, "temp.wav").createNewFile();

        activity.findViewById(R.id.ivSave).performClick();
        waitForFinish(activity);
        ShareActivity share = next(activity, ShareActivity.class);
        File saved = new File(SelectedVideoActivity.strSaveVideo);
        List<String> streams = streams(saved);
        // Exactly two streams: the clip's own sound must be replaced by the song, not kept beside
        // it.
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).startsWith("video,"));
        assertStream(streams.get(1), "audio", 3);
        // Both temp folders must be empty after the mix, including the pre-made temp.wav.
        assertEquals(0, new File(Glob.strAppFolder + Glob.strTempAudio).list().length);
        assertEquals(0, new File(Glob.strAppFolder + Glob.strTempVideoWithoutAudio).list().length);

        share.findViewById(R.id.ivShare).performClick();
        // createChooser wraps the send intent, so it is read back from the chooser's EXTRA_INTENT.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " video/*", send.getAction() + " " + send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        share.findViewById(R.id.ivBack).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void withoutAMappedAudioSaveAndACancelledPickOnlyTell() throws Exception {
        SelectedVideoActivity activity = selectVideo(new File("clip.mp4"));
        File saved = AppTest.emptySavedFolder();
        activity.findViewById(R.id.tvAddAudio).performClick();
        // An audio whose path getPath cannot find counts as none.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud/song.mp3")));
        // The unresolved audio only shows a toast, so no audio is chosen; Save then stops at a
        // toast and writes nothing to the saved folder.
        assertEquals("Please Select Audio", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.ivSave).performClick();
        assertEquals("Please Select Audio First", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved.list().length);

        // The row is shown by hand so the test can see a cancelled pick hide it again.
        K4LVideoTrimmer.llayout.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.tvAddAudio).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please Select Audio", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, K4LVideoTrimmer.llayout.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getPathMapsFileContentAndDocumentUris() {
        Context context = RuntimeEnvironment.getApplication();
        // Each document authority is registered with the DocumentsContract provider filter, which
        // isDocumentUri checks before treating a Uri as a document.
        for (String authority : new String[]{"com.android.externalstorage.documents", "com.android.providers.media.documents", "com.android.providers.downloads.documents"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = info.name = authority;
            info.packageName = "com.android";
            shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
            shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // The media provider answers each query's Uri and argument as the _data column.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{uri + (args == null ? "" : "?" + args[0])});
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });

        assertEquals("/sdcard/a.mp4", SelectedVideoActivity.getPath(context, Uri.parse("file:///sdcard/a.mp4")));
        // A plain content Uri is queried for _data, which the provider above answers with the Uri
        // itself.
        assertEquals("content://media/external/video/media/7", SelectedVideoActivity.getPath(context, Uri.parse("content://media/external/video/media/7")));
        // A Photos content Uri yields its last path segment.
        assertEquals("a.mp4", SelectedVideoActivity.getPath(context, Uri.parse("content://com.google.android.apps.photos.content/x/a.mp4")));
        // The id "primary:path" maps under the external storage directory; any other volume, such
        // as 1A2B, gives null.
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", SelectedVideoActivity.getPath(context, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Movies/a.mp4")));
        assertNull(SelectedVideoActivity.getPath(context, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1A2B:a.mp4")));
        // A "raw:" download id carries the path itself; the msf id below gives null.
        assertEquals("/sdcard/Download/a.mp3", SelectedVideoActivity.getPath(context, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/sdcard/Download/a.mp3")));
        assertNull(SelectedVideoActivity.getPath(context, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
        // The media document id "type:id" selects the audio collection and queries it with the id
        // as its argument.
        assertEquals("content://media/external/audio/media?9", SelectedVideoActivity.getPath(context, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "audio:9")));
    }

    @Test
    public void milliSecondsToTimerShowsHoursOnlyWhenThereAreSome() {
        // 65000 ms is 1 min 5 s with no hours, shown as mm:ss; 3725000 ms is 1 h 2 min 5 s, shown
        // as h:mm:ss with an unpadded hour.
        assertEquals("01:05", SelectedVideoActivity.milliSecondsToTimer(65000));
        assertEquals("1:02:05", SelectedVideoActivity.milliSecondsToTimer(3725000));
    }
}
