/*
 * Checks that PostApiManager hands each Graph answer to the matching listener callback: a JSON
 * object to onFinish(JSONObject), an array to onFinish(JSONArray), and an HTTP error to onFailure.
 * A local HttpServer takes the Graph host's place through the graph_url preference. The ids are
 * fetched one at a time, each waiting for a new result before the next, so the order of results
 * matches the order of the ids.
 */
package com.jalronor.ultimatevideoloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.jalronor.ultimatevideoloader.api.PostApiManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostApiManagerTest {
    private final List<Object> results = new ArrayList<>();

    @Test
    public void anObjectAnArrayAndAnHttpErrorEachReachTheirCallback() throws Exception {
        // A server that answers /v2.4/object with an object, /v2.4/array with an array, else 500.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The ending of the path decides the answer, so it does not matter what else the manager
        // puts into the path or query.
        server.createContext("/v2.4/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/object") ? "{\"id\":\"object\"}" : path.endsWith("/array") ? "[1,2]" : "{}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The "{}" body marks the unknown case and is sent with status 500; every other body
            // gets 200 with its byte length as Content-Length.
            exchange.sendResponseHeaders(body.equals("{}") ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Commits graph_url before the manager is built, pointing it at this server's random port.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("graph_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        PostApiManager manager = new PostApiManager(app);
        manager.setOnPostApiManagerListener(new PostApiManager.OnPostApiManagerListener() {
            public void onFinish(JSONObject response) {
                results.add(response);
            }

            public void onFinish(JSONArray responseArray) {
                results.add(responseArray);
            }

            public void onFailure(Throwable e) {
                results.add(e);
            }
        });
        try {
            for (String id : new String[]{"object", "array", "missing"}) {
                int before = results.size();
                manager.fetchPostInfo(id);
                // Waits up to TestSupport.waitFor's 10 s for a callback to add an entry.
                TestSupport.waitFor(() -> results.size() > before);
            }
        } finally {
            // Stops the server even when a wait times out.
            server.stop(0);
        }
        assertEquals("object", ((JSONObject) results.get(0)).getString("id"));
        assertEquals(2, ((JSONArray) results.get(1)).length());
        // The "missing" id gets a 500, which must arrive through onFailure as a Throwable.
        assertTrue(results.get(2) instanceof Throwable);
    }
}
