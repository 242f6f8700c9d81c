/*
 * Stand-in for the downloader library's DLManager (cn.aigestudio.downloader), which no registry we
 * reach serves: only the members that the app calls. Transfers are keyed by their URL and run as
 * plain HTTP GETs on background threads, at most maxTask at once; the listener is called on the
 * transfer's thread, and no callback follows a stop or a cancel.
 */
package cn.aigestudio.downloader.bizs;

import android.content.Context;
import android.net.Uri;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DLManager {
    /** The error code of a dlStart for a URL that is already waiting or running. */
    private static final int ERROR_EXISTS = 101;
    private static final int ERROR_IO = -1;
    private static DLManager instance;

    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private int maxTask = 1;

    public static synchronized DLManager getInstance(Context context) {
        if (instance == null) {
            instance = new DLManager();
        }
        return instance;
    }

    public synchronized DLManager setMaxTask(int maxTask) {
        this.maxTask = maxTask;
        startWaiting();
        return this;
    }

    public void dlStart(String url, String dirPath, String fileName, Map<String, String> headers,
                        SimpleDListener listener) {
        synchronized (this) {
            if (!tasks.containsKey(url)) {
                tasks.put(url, new Task(url, dirPath, fileName, headers, listener));
                startWaiting();
                return;
            }
        }
        listener.onError(ERROR_EXISTS, "A transfer of " + url + " is already waiting or running");
    }

    public void dlStop(String url) {
        Task task = halt(url);
        if (task != null) {
            task.listener.onStop(task.done);
        }
    }

    public void dlCancel(String url) {
        Task task = halt(url);
        if (task != null) {
            task.file.delete();
        }
    }

    private Task halt(String url) {
        Task task;
        synchronized (this) {
            task = tasks.get(url);
        }
        if (task == null || !task.halt()) {
            return null;
        }
        release(task);
        return task;
    }

    private synchronized void release(Task task) {
        tasks.values().remove(task);
        startWaiting();
    }

    private synchronized void startWaiting() {
        int running = 0;
        for (Task task : tasks.values()) {
            if (task.thread != null) {
                running++;
            }
        }
        for (Task task : tasks.values()) {
            if (running >= maxTask) {
                break;
            }
            if (task.thread == null) {
                task.thread = new Thread(task, "DLManager " + task.url);
                task.thread.setDaemon(true);
                task.thread.start();
                running++;
            }
        }
    }

    private class Task implements Runnable {
        final String url;
        final File file;
        final Map<String, String> headers;
        final SimpleDListener listener;
        Thread thread;
        boolean stopped;
        int done;

        Task(String url, String dirPath, String fileName, Map<String, String> headers, SimpleDListener listener) {
            this.url = url;
            this.file = new File(dirPath, fileName != null ? fileName : Uri.parse(url).getLastPathSegment());
            this.headers = headers;
            this.listener = listener;
        }

        /** Marks the task ended; false when it had already ended. */
        synchronized boolean halt() {
            boolean running = !stopped;
            stopped = true;
            return running;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                int status = connection.getResponseCode();
                if (status >= 400) {
                    end(status, "HTTP " + status + " " + connection.getResponseMessage());
                    return;
                }
                OutputStream out;
                synchronized (this) {
                    if (stopped) {
                        return;
                    }
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                    listener.onStart(file.getName(), connection.getURL().toString(), connection.getContentLength());
                }
                try (InputStream in = connection.getInputStream(); OutputStream fileOut = out) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        fileOut.write(buffer, 0, n);
                        synchronized (this) {
                            if (stopped) {
                                return;
                            }
                            done += n;
                            listener.onProgress(done);
                        }
                    }
                }
                end(0, null);
            } catch (IOException e) {
                end(ERROR_IO, e.toString());
            }
        }

        /** Ends the transfer with onFinish, or with onError when status is not 0. */
        private void end(int status, String error) {
            if (!halt()) {
                return;
            }
            release(this);
            if (status == 0) {
                listener.onFinish(file);
            } else {
                listener.onError(status, error);
            }
        }
    }
}
