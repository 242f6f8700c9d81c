/*
 * Stand-in for the Graph API server that PostApiManager asks for a post, which can't be reached
 * here. Run: java stubs/graph/GraphServer.java <port> <folder>
 * <folder>/posts.properties describes the posts, by id: <id>.name, <id>.created_time, and
 * <id>.source and <id>.picture naming files in the folder.
 *   GET /v2.4/<id>?access_token=...&fields=a,b  -> the post's id and the requested fields it has;
 *                                                  source and picture are this server's /files URLs
 *   GET /files/<name>                           -> that file of the folder
 * An unknown post or a missing access_token gets a Graph-style error, an unknown file a 404.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GraphServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Graph stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one). */
    public static HttpServer start(int port, Path folder) throws IOException {
        Properties posts = new Properties();
        try (Reader in = Files.newBufferedReader(folder.resolve("posts.properties"))) {
            posts.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2.4/", exchange -> post(exchange, posts));
        server.createContext("/files/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length()));
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void post(HttpExchange exchange, Properties posts) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/v2.4/".length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String error = query.get("access_token") == null || query.get("access_token").isEmpty()
                ? "An access token is required to request this resource."
                : posts.stringPropertyNames().stream().noneMatch(key -> key.startsWith(id + "."))
                ? "Unsupported get request. Object with ID '" + id + "' does not exist."
                : null;
        if (error != null) {
            send(exchange, 400, "application/json", ("{\"error\":{\"message\":" + quote(error)
                    + ",\"type\":\"GraphMethodException\",\"code\":100}}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder json = new StringBuilder("{\"id\":" + quote(id));
        String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        for (String field : query.getOrDefault("fields", "").split(",")) {
            String value = posts.getProperty(id + "." + field);
            if (value != null && !field.equals("id")) {
                boolean file = field.equals("source") || field.equals("picture");
                json.append(",").append(quote(field)).append(":").append(quote(file ? files + value : value));
            }
        }
        send(exchange, 200, "application/json", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
