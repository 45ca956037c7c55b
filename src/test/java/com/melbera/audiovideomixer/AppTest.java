/*
 * Robolectric tests that drive the app from its launcher screen. They start MainActivity from the
 * manifest's launch intent, click its controls and answer the queued pick intents with results.
 * They then start whichever activity was requested and check what it received. VideoJobsTest
 * shares the helpers launch, next, selectVideo and emptySavedFolder. All tests see the same
 * saved-video folder under the emulated external storage, which is why emptySavedFolder is needed.
 */
package com.melbera.audiovideomixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.melbera.audiovideomixer.Activity.MainActivity;
import com.melbera.audiovideomixer.Activity.MyCreationActivity;
import com.melbera.audiovideomixer.Activity.SelectedVideoActivity;
import com.melbera.audiovideomixer.utils.Glob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Starts the activity of the manifest's launcher entry, as the launcher does. */
    static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melbera.audiovideomixer");
        // setup runs create, start and resume, so onCreate has already made the working folders by
        // the time this returns.
        return (MainActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
    }

    /** Starts the activity that the given one started, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start can be
        // read only once. The class check makes a wrong target fail here rather than in a cast.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks the file through the launcher's Select Video control and opens the screen it starts. */
    static SelectedVideoActivity selectVideo(File video) throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.btnSelectVideo).performClick();
        // No picker is shown. The test reads the queued for-result intent and answers it with
        // RESULT_OK and a file Uri, which onActivityResult passes through getPath.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " video/*", pick.getAction() + " " + pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return next(main, SelectedVideoActivity.class);
    }

    @Test
    public void selectVideoOpensTheSelectedVideoWithItsPath() throws Exception {
        // The file need not exist, because only its path travels; a file Uri's path comes back
        // unchanged.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        SelectedVideoActivity selected = selectVideo(video);
        assertEquals(video.getPath(), selected.getIntent().getStringExtra("selected_video_path"));
        assertTrue(new File(Glob.strAppFolder + Glob.strTempVideoWithoutAudio).isDirectory());
    }

    private static MyCreationActivity openMyCreation() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.btnMyCreation).performClick();
        return next(main, MyCreationActivity.class);
    }

    /** The saved-video folder, emptied: the tests of a run share it. */
    static File emptySavedFolder() {
        File saved = new File(Glob.strAppFolder + Glob.strSavedVideo);
        saved.mkdirs();
        for (File file : saved.listFiles()) {
            file.delete();
        }
        return saved;
    }

    @Test
    public void myCreationListsTheSavedVideosAndPlaysTheTappedOne() throws Exception {
        File saved = emptySavedFolder();
        // Two videos and a text file, all empty; the text file shows the type filter, giving a
        // count of 2.
        for (String name : new String[]{"a.mp4", "b.mp4", "notes.txt"}) {
            assertTrue(new File(saved, name).createNewFile());
        }
        MyCreationActivity creation = openMyCreation();
        ListView list = creation.findViewById(R.id.lstfavouriteVideo);
        assertEquals(2, list.getCount());
        // The item order follows the folder listing, which is not sorted, so the test checks the
        // item's own name instead of expecting b.mp4.
        String second = (String) list.getItemAtPosition(1);
        assertTrue(second.endsWith(".mp4"));
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.tvVideoName);
        assertEquals(new File(second).getName(), name.getText().toString());

        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(creation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(second, view.getData().getPath());
        assertEquals("video/*", view.getType());

        creation.findViewById(R.id.ic_back).performClick();
        assertTrue(creation.isFinishing());
    }

    @Test
    public void myCreationWithoutSavedFolderIsEmpty() throws Exception {
        MainActivity main = launch();
        // The folder is deleted after launch, because onCreate would recreate it. The empty list
        // then shows that listAllVideo's null check turns a missing folder into no items.
        assertTrue(emptySavedFolder().delete());
        main.findViewById(R.id.btnMyCreation).performClick();
        MyCreationActivity creation = next(main, MyCreationActivity.class);
        assertEquals(0, ((ListView) creation.findViewById(R.id.lstfavouriteVideo)).getCount());
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() throws Exception {
        MyCreationActivity creation = openMyCreation();
        // Robolectric's default active network counts as online; clearing it must make isOnline
        // false.
        assertTrue(creation.isOnline());
        shadowOf((ConnectivityManager) creation.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(creation.isOnline());
    }
}
