/*
 * Helpers shared by the Robolectric tests. graph writes the posts and files to a temporary folder,
 * serves them with GraphServer and points the graph_url preference at it. store and find write and
 * read Video rows in the default Realm, and idle and waitFor run queued main-looper work. waitFor
 * is what lets tests wait on background threads, since work they post to the main thread runs only
 * while the looper is driven.
 */
package com.jalronor.ultimatevideoloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalronor.ultimatevideoloader.model.Video;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import graph.GraphServer;
import io.realm.Realm;

/** The Graph stand-in with the tests' posts, stored rows, and waits that run the main looper. */
final class TestSupport {
    /**
     * Starts the Graph stand-in on a free port and points the app at it, past the first-start intro.
     * Posts: 1 named, 2 without a name, 3 without a source, 4 whose source file is missing.
     */
    static HttpServer graph(Context context) throws IOException {
        Path folder = Files.createTempDirectory("graph");
        // The files are all zeros; only their sizes matter, e.g. the 300_000 bytes of a.mp4
        // checked after a download.
        Files.write(folder.resolve("a.mp4"), new byte[300_000]);
        Files.write(folder.resolve("b.mp4"), new byte[1000]);
        // Keys follow "<id>.<field>". gone.mp4 is never written, so a request for post 4's source
        // gets a 404.
        Files.writeString(folder.resolve("posts.properties"), String.join("\n",
                "1.name=First", "1.source=a.mp4", "1.picture=p.png",
                "2.source=b.mp4", "2.picture=p.png",
                "3.name=No source", "3.picture=p.png",
                "4.name=Gone", "4.source=gone.mp4", "4.picture=p.png"));
        // Port 0 lets the system pick a free port; getAddress().getPort() reads the one chosen.
        HttpServer server = GraphServer.start(0, folder);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("graph_url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putBoolean("firstStart", false).commit();
        return server;
    }

    static void store(Context context, String id, String status, String source, long createdAt) {
        // Each row is written in its own transaction on an instance closed afterwards. link, name,
        // picture and path stay unset.
        Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        Video video = realm.createObject(Video.class);
        video.setId(id);
        video.setStatus(status);
        video.setSource(source);
        video.setCreated_at(new Date(createdAt));
        realm.commitTransaction();
        realm.close();
    }

    static Video find(Context context, String field, String value) {
        // Returns the first match or null. The instance is left open, because a Video from a
        // closed Realm can no longer be read.
        return Realm.getInstance(context).where(Video.class).equalTo(field, value).findFirst();
    }

    static void idle() {
        // Runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms for up to 10 s and fails with "Timed out" once past the
        // deadline. Each pass also advances the main looper 10 ms, so delayed posts come due.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
