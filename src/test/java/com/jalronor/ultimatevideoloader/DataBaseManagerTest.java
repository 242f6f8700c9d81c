/*
 * Checks that DataBaseManager's status, path and delete calls touch only the row with the given
 * id, and that an absent id changes nothing. It also checks how Constant.picByProfileId builds its
 * URL. Rows are written straight to Realm with TestSupport.store and read back with
 * TestSupport.find, so each assertion sees what the store holds and not what the manager returns.
 */
package com.jalronor.ultimatevideoloader;

import static com.jalronor.ultimatevideoloader.TestSupport.find;
import static com.jalronor.ultimatevideoloader.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.jalronor.ultimatevideoloader.service.DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {
    @Test
    public void eachCallChangesOnlyTheVideoWithThatId() {
        Application app = RuntimeEnvironment.getApplication();
        // Two rows that differ only in id, source and timestamp, so an update that spills over to
        // another id would show up on "a".
        store(app, "a", "download", "http://127.0.0.1:1/a.mp4", 1);
        store(app, "b", "download", "http://127.0.0.1:1/b.mp4", 2);

        DataBaseManager.updateDownloadStatus(app, "b", "finish");
        DataBaseManager.updatePath(app, "b", "/saved/b.mp4");
        assertEquals("finish", find(app, "id", "b").getStatus());
        assertEquals("download", find(app, "id", "a").getStatus());
        // The path query matches only if updatePath wrote into b's row; getId then confirms which
        // row that was.
        assertEquals("b", find(app, "path", "/saved/b.mp4").getId());

        DataBaseManager.delete(app, "b");
        assertNull(find(app, "id", "b"));
        assertNotNull(find(app, "id", "a"));
    }

    @Test
    public void anAbsentIdChangesNothingAndLeavesTheStoreWritable() {
        Application app = RuntimeEnvironment.getApplication();
        store(app, "a", "download", "http://127.0.0.1:1/a.mp4", 1);
        // Deleting an absent id twice and then updating it must not throw. The later update of "a"
        // would fail if any of these calls had left the store unwritable.
        DataBaseManager.delete(app, "b");
        DataBaseManager.delete(app, "b");
        DataBaseManager.updateDownloadStatus(app, "b", "finish");
        DataBaseManager.updatePath(app, "b", "/saved/b.mp4");

        DataBaseManager.updateDownloadStatus(app, "a", "finish");
        assertEquals("finish", find(app, "id", "a").getStatus());
    }

    @Test
    public void picByProfileIdFallsBackToTheNormalType() {
        // A null type falls back to "normal"; any other type goes into the URL as given.
        assertEquals("https://graph.facebook.com/42/picture?type=normal", Constant.picByProfileId("42", null));
        assertEquals("https://graph.facebook.com/42/picture?type=large", Constant.picByProfileId("42", "large"));
    }
}
