/*
 * Stand-in for Realm (io.realm), which is not served in a version that the generated
 * TrackerModuleMediator matches and whose native engine does not load here: a small in-memory
 * store with only the members this app calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The objects of one class that meet every condition given so far. */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final List<E> rows = new ArrayList<>();

    @SuppressWarnings("unchecked")
    RealmQuery(Realm realm, Collection<RealmModel> stored) {
        this.realm = realm;
        for (RealmModel object : stored) {
            rows.add((E) object);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return keep(fieldName, value, 0, 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return keep(fieldName, value, 0, 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return keep(fieldName, value, 1, 1);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return keep(fieldName, value, 0, 1);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return keep(fieldName, value, -1, -1);
    }

    /** Keeps the rows whose field compares to the value with a sign from lowest to highest. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private RealmQuery<E> keep(String fieldName, Comparable value, int lowest, int highest) {
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            int sign = Integer.signum(((Comparable) Realm.read(it.next(), fieldName)).compareTo(value));
            if (sign < lowest || sign > highest) {
                it.remove();
            }
        }
        return this;
    }

    public long count() {
        return rows.size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, rows);
    }

    /** Sorted in ascending order of the field. */
    public RealmResults<E> findAllSorted(final String fieldName) {
        Collections.sort(rows, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                return ((Comparable) Realm.read(a, fieldName)).compareTo(Realm.read(b, fieldName));
            }
        });
        return findAll();
    }

    /** The first match, or null when nothing matches. */
    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
