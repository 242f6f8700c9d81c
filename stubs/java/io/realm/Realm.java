/*
 * Stand-in for Realm's Java library (io.realm), which no registry we reach serves: only the members
 * that the app calls. Every Realm opened on one file shares the same objects; a commit saves them
 * to that file with Java serialization, and one writer at a time holds a transaction.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps every object in memory, shared by all Realms on one file, and rewrites the whole list with
 * Java serialization on each commit, unlike Realm's own storage.
 */
public class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();

    static class Store {
        final File file;
        final List<RealmObject> objects = new ArrayList<>();
        final ReentrantLock writer = new ReentrantLock();

        @SuppressWarnings("unchecked")
        Store(File file) {
            this.file = file;
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    objects.addAll((List<RealmObject>) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Can't read " + file, e);
                }
                for (RealmObject object : objects) {
                    object.store = this;
                }
            }
        }
    }

    private final Store store;
    private List<RealmObject> created;

    private Realm(Store store) {
        this.store = store;
    }

    public static Realm getInstance(Context context) {
        File file = new File(context.getFilesDir(), "default.realm");
        synchronized (STORES) {
            Store store = STORES.get(file.getPath());
            if (store == null) {
                store = new Store(file);
                STORES.put(file.getPath(), store);
            }
            return new Realm(store);
        }
    }

    public void beginTransaction() {
        store.writer.lock();
        created = new ArrayList<>();
    }

    public void commitTransaction() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store.file))) {
            synchronized (store.objects) {
                out.writeObject(new ArrayList<>(store.objects));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't write " + store.file, e);
        } finally {
            created = null;
            store.writer.unlock();
        }
    }

    public boolean isInTransaction() {
        return created != null;
    }

    public void cancelTransaction() {
        if (created == null) {
            throw new IllegalStateException("No transaction to cancel");
        }
        synchronized (store.objects) {
            // Only objects created in this transaction are dropped; field changes and removals
            // stay, unlike Realm, which discards every change on cancel.
            store.objects.removeAll(created);
        }
        created = null;
        store.writer.unlock();
    }

    /** A transaction left open, as when a write throws, is cancelled. */
    public void close() {
        if (created != null) {
            cancelTransaction();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        E object;
        try {
            object = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a public constructor without arguments", e);
        }
        object.store = store;
        synchronized (store.objects) {
            store.objects.add(object);
        }
        created.add(object);
        return object;
    }

    /**
     * The results are a copy taken now, not live results that follow later writes as Realm's do.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        RealmResults<E> all = new RealmResults<>();
        synchronized (store.objects) {
            for (RealmObject object : store.objects) {
                if (type.isInstance(object)) {
                    all.add(type.cast(object));
                }
            }
        }
        return new RealmQuery<>(all);
    }
}
