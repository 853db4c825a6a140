// Stand-in for Realm's io.realm.RealmQuery: filters and sorts the stored objects of one class by
// field name.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, int value) {
        conditions.add(o -> {
            Object v = Realm.fieldValue(o, field);
            return v instanceof Number && ((Number) v).longValue() == value;
        });
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(o -> Objects.equals(Realm.fieldValue(o, field), value));
        return this;
    }

    public RealmQuery<E> beginsWith(String field, String prefix) {
        conditions.add(o -> {
            Object v = Realm.fieldValue(o, field);
            return v instanceof String && ((String) v).startsWith(prefix);
        });
        return this;
    }

    /** Null values come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sortOrder) {
        Comparator<Object> byField = Comparator.comparing(o -> (Comparable) Realm.fieldValue(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // Unlike Realm's live results, this list is filled once and does not follow later writes.
        RealmResults<E> results = new RealmResults<>(realm);
        for (Object object : realm.snapshot(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(object))) {
                results.add((E) object);
            }
        }
        if (order != null) {
            results.sort((Comparator<? super E>) order);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
