/*
 * Stand-in for Realm's RealmResults (io.realm): a list of query results, sortable by a field of
 * the model class. See Realm.java.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Unlike Realm's live results, a plain list that sort reorders in place by reading fields by
 * reflection.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults() {
    }

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sort(String field, boolean ascending) {
        Comparator<E> order = Comparator.comparing(object -> (Comparable) value(object, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        sort(ascending ? order : order.reversed());
    }

    static Object value(Object object, String field) {
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + field + " in " + object.getClass(), e);
        }
    }
}
