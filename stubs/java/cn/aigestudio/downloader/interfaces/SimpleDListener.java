/*
 * Stand-in for the downloader library's SimpleDListener (cn.aigestudio.downloader), which no
 * registry we reach serves: a transfer's callbacks, each empty until overridden. See DLManager.java.
 */
package cn.aigestudio.downloader.interfaces;

import java.io.File;

public class SimpleDListener {
    public void onStart(String fileName, String realUrl, int fileLength) {
    }

    public void onProgress(int progress) {
    }

    public void onStop(int progress) {
    }

    public void onFinish(File file) {
    }

    public void onError(int status, String error) {
    }
}
