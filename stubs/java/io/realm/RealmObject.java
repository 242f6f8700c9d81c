/*
 * Stand-in for Realm's RealmObject (io.realm): the base of stored model classes. See Realm.java.
 */
package io.realm;

import java.io.Serializable;

public class RealmObject implements Serializable {
    transient Realm.Store store;

    public void removeFromRealm() {
        synchronized (store.objects) {
            store.objects.remove(this);
        }
    }
}
