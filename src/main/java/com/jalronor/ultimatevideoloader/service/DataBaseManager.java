package com.jalronor.ultimatevideoloader.service;

import android.content.Context;

import com.jalronor.ultimatevideoloader.model.Video;

import io.realm.Realm;

/**
 * Each method opens its own Realm, changes one Video found by id in a single write transaction
 * (none when no Video has that id), and closes the Realm in finally even if the write throws.
 */
public class DataBaseManager {

    public static void updateDownloadStatus(Context context, String videoId, String status) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(context);
            // findFirst gives null when no Video has this id, and then nothing is changed.
            Video v = realm.where(Video.class).equalTo("id", videoId).findFirst();
            if (v == null) {
                return;
            }

            // The lookup runs before the write transaction starts; only the change itself is
            // inside it.
            realm.beginTransaction();
            v.setStatus(status);
            realm.commitTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public static void updatePath(Context context, String videoId, String path) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(context);
            Video v = realm.where(Video.class).equalTo("id", videoId).findFirst();
            if (v == null) {
                return;
            }
            realm.beginTransaction();
            v.setPath(path);
            realm.commitTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Removes the Video object from the Realm; files saved at its path are not touched here.
     */
    public static void delete(Context context, String videoId) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(context);
            Video v = realm.where(Video.class).equalTo("id", videoId).findFirst();
            if (v == null) {
                return;
            }
            realm.beginTransaction();
            v.removeFromRealm();
            realm.commitTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }
}
