/*
 * Stand-in for Realm's RealmQuery (io.realm): filters the objects of one class by field value.
 * See Realm.java.
 */
package io.realm;

import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final RealmResults<E> matches;

    RealmQuery(RealmResults<E> all) {
        matches = all;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        matches.removeIf(object -> !Objects.equals(RealmResults.value(object, field), value));
        return this;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }
}
