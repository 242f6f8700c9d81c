/*
 * Drives MainActivity under Robolectric against a local HTTP server from TestSupport.graph, which
 * serves posts 1 to 4 and the files they name. Each test launches the activity, types a link and
 * taps Download. It then reads dialogs through ShadowAlertDialog, started intents through the
 * application's shadow, and stored rows through TestSupport.find. Transfers and lookups finish on
 * other threads, so the tests poll with waitFor, which also runs the main looper, and call idle
 * after a click so that posted work lands before they assert. A fresh server is started before
 * each test and stopped after it.
 */
package com.jalronor.ultimatevideoloader;

import static com.jalronor.ultimatevideoloader.TestSupport.find;
import static com.jalronor.ultimatevideoloader.TestSupport.idle;
import static com.jalronor.ultimatevideoloader.TestSupport.store;
import static com.jalronor.ultimatevideoloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalronor.ultimatevideoloader.model.Video;
import com.jalronor.ultimatevideoloader.service.DataBaseManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer graph;
    private String files;

    @Before
    public void startGraph() throws Exception {
        graph = TestSupport.graph(app);
        files = "http://127.0.0.1:" + graph.getAddress().getPort() + "/files/";
    }

    @After
    public void stopGraph() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        graph.stop(0);
    }

    private MainActivity launch() {
        // setup takes the activity through create, start, postCreate and resume and makes it
        // visible, as a real launch would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tapDownload(MainActivity activity, String link) {
        ((EditText) activity.findViewById(R.id.editText_url)).setText(link);
        activity.findViewById(R.id.button_download).performClick();
    }

    /** Types the link and taps Download; returns the dialog that then shows. */
    private AlertDialog lookUp(MainActivity activity, String link) throws InterruptedException {
        tapDownload(activity, link);
        // The first dialog after the tap is the progress dialog of the lookup, and it closing
        // means the Graph answer has been handled. The latest dialog is then the confirm dialog,
        // or that same closed progress dialog when none opened.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void download(MainActivity activity, String link) throws InterruptedException {
        // The positive button starts the download; idle then runs what the click posted to the
        // main thread.
        lookUp(activity, link).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void chooseRowAction(MainActivity activity, int row, int action) {
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void launchShowsTheFieldButtonAndStoredDownloadsNewestFirst() {
        // Timestamps of 1000 and 2000 ms, so "new" must come first in the list.
        store(app, "old", "finish", files + "old.mp4", 1000);
        store(app, "new", "finish", files + "new.mp4", 2000);
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.editText_url).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_download).getVisibility());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("new", ((Video) list.getAdapter().getItem(0)).getId());
        assertEquals("old", ((Video) list.getAdapter().getItem(1)).getId());
    }

    @Test
    public void introOpensOnTheFirstResumeOnlyAndFromHelp() throws Exception {
        // TestSupport.graph set firstStart to false; removing it makes this launch count as the
        // first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("firstStart").commit();
        MainActivity first = launch();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MyIntro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        launch();
        // A plain sleep and not waitFor, since the expected outcome here is that nothing is
        // started.
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(first).clickMenuItem(R.id.action_help);
        assertEquals(MyIntro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lookUpRejectsEmptyAndMalformedLinksAndIgnoresOtherHosts() throws Exception {
        // Each pair holds the typed text and the Snackbar message it must produce.
        String[][] cases = {{"", "URL can not empty!"}, {"not a link", "URL is invalid format!"}};
        for (String[] c : cases) {
            MainActivity activity = launch();
            tapDownload(activity, c[0]);
            waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
            assertEquals(c[1], ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        }

        // A link on another host must not open any dialog, not even the progress one.
        tapDownload(launch(), "https://vimeo.com/page/videos/1/");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void videoAndStoryLinksOpenTheConfirmDialogAndPlayVideoStreamsThePost() throws Exception {
        MainActivity activity = launch();
        // A story.php link with story_fbid and id reaches the confirm dialog as well; the negative
        // button closes it.
        AlertDialog confirm = lookUp(activity, "https://m.facebook.com/story.php?story_fbid=2&id=7");
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        String link = "https://www.facebook.com/somepage/videos/1/";
        // The neutral button plays the post. The intent carries the source URL from the server,
        // the post id, the typed link and the post's name.
        lookUp(activity, link).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(files + "a.mp4", player.getStringExtra("url"));
        assertEquals("1", player.getStringExtra("feed_id"));
        assertEquals(link, player.getStringExtra("link"));
        assertEquals("First", player.getStringExtra("name"));
    }

    @Test
    public void anUnknownPostOnlyClosesTheProgressDialog() throws Exception {
        // Post 99 is not in posts.properties, so the server answers with a 400 Graph error. lookUp
        // then returns the progress dialog itself, already closed, because no confirm dialog
        // followed.
        AlertDialog dialog = lookUp(launch(), "https://www.facebook.com/somepage/videos/99/");
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadStoresTheRowOnceAndSavesTheFile() throws Exception {
        MainActivity activity = launch();
        String link = "https://www.facebook.com/somepage/videos/1/";
        download(activity, link);
        File file = new File(Environment.getExternalStorageDirectory() + "/UltimateVideoLoader/", "a.mp4");
        // The test waits on the row found by path, because the path is set only once the transfer
        // has finished.
        waitFor(() -> find(app, "path", file.getPath()) != null);
        // 300_000 is the size TestSupport wrote for a.mp4, so the whole file arrived.
        assertEquals(300_000, file.length());
        assertEquals("finish", find(app, "id", "1").getStatus());
        assertEquals(link, find(app, "id", "1").getLink());

        // A second download of the same link must leave one row, whose info shows the status in
        // capitals.
        download(activity, link);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView info = list.getChildAt(0).findViewById(R.id.textView_info);
        assertEquals("FINISH", info.getText().toString());
    }

    @Test
    public void aPostWithoutSourceStoresNothingAndOneWithoutNameIsStoredAsDash() throws Exception {
        MainActivity activity = launch();
        // Post 3 has no source, so nothing is stored; post 2 has no name and is stored with "-".
        download(activity, "https://www.facebook.com/somepage/videos/3/");
        assertNull(find(app, "id", "3"));

        download(activity, "https://www.facebook.com/somepage/videos/2/");
        assertEquals("-", find(app, "id", "2").getName());
    }

    @Test
    public void aSourceThatAnswers404LeavesTheRowInError() throws Exception {
        // Post 4's source, gone.mp4, was never written, so the file request gets a 404 and the row
        // must end in "error".
        download(launch(), "https://www.facebook.com/somepage/videos/4/");
        waitFor(() -> find(app, "id", "4").getStatus().equals("error"));
    }

    @Test
    public void rowActionsPlayPauseResumeAndDelete() throws Exception {
        // Newest first puts done at row 0, running at row 1 and stopped at row 2.
        store(app, "done", "finish", files + "done.mp4", 3000);
        store(app, "running", "downloading", files + "a.mp4", 2000);
        store(app, "stopped", "stop", files + "b.mp4", 1000);
        MainActivity activity = launch();

        chooseRowAction(activity, 0, 0);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("done", player.getStringExtra("feed_id"));
        assertEquals(files + "done.mp4", player.getStringExtra("url"));

        chooseRowAction(activity, 1, 0);
        // Stopping a downloading row sets "stop" at once, without any wait.
        assertEquals("stop", find(app, "id", "running").getStatus());

        chooseRowAction(activity, 2, 0);
        // Resuming the stopped row fetches b.mp4 again until the row reads "finish".
        waitFor(() -> find(app, "id", "stopped").getStatus().equals("finish"));

        chooseRowAction(activity, 0, 1);
        assertNull(find(app, "id", "done"));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void leavingTheScreenMarksDownloadingRowsPauseAndReturningRebuildsTheList() throws Exception {
        store(app, "running", "downloading", files + "a.mp4", 1000);
        // The controller is kept so that the test can drive pause, stop and restart itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListAdapter before = ((ListView) controller.get().findViewById(R.id.listView)).getAdapter();
        controller.pause().stop();
        // Going into the background must turn every downloading row into "pause".
        assertEquals("pause", find(app, "id", "running").getStatus());

        controller.restart();
        idle();
        ListView list = controller.get().findViewById(R.id.listView);
        // Coming back must build a new adapter, and the row must show the stored "pause" status in
        // capitals.
        assertNotSame(before, list.getAdapter());
        assertEquals("PAUSE", ((TextView) list.getChildAt(0).findViewById(R.id.textView_info)).getText().toString());

        chooseRowAction(controller.get(), 0, 0);
        waitFor(() -> find(app, "id", "running").getStatus().equals("finish"));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnVideo() throws Exception {
        // Row 0 is clip, whose b.mp4 is served, and row 1 is failed, whose source gets a 404.
        store(app, "clip", "stop", files + "b.mp4", 2000);
        store(app, "failed", "error", files + "gone.mp4", 1000);
        ListView list = launch().findViewById(R.id.listView);
        View row = list.getChildAt(0);
        TextView info = row.findViewById(R.id.textView_info);
        // With clip set to "download", binding the row starts its transfer, as the wait on
        // "finish" below shows.
        DataBaseManager.updateDownloadStatus(app, "clip", "download");
        list.getAdapter().getView(0, row, list);
        waitFor(() -> find(app, "id", "clip").getStatus().equals("finish"));
        idle();
        // The same view is rebound to the failed row after clip's transfer has ended; its info
        // must be visible whatever clip's finish did to the view.
        list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, info.getVisibility());

        DataBaseManager.updateDownloadStatus(app, "clip", "download");
        // Here the view is rebound to failed while clip's transfer still runs. Clip's later
        // callbacks must not write into the view: it must keep "ERROR" and stay visible.
        list.getAdapter().getView(0, row, list);
        list.getAdapter().getView(1, row, list);
        waitFor(() -> find(app, "id", "clip").getStatus().equals("finish"));
        idle();
        assertEquals("ERROR", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void aFetchedPostWithoutIdStoresNothing() throws Exception {
        MainActivity activity = launch();
        lookUp(activity, "https://www.facebook.com/somepage/videos/1/");
        // The activity's onFinish is called directly with a post that has a source and a picture
        // but no id. Confirming the dialog that follows must then store nothing.
        activity.onFinish(new JSONObject().put("source", files + "a.mp4").put("picture", files + "p.png"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
