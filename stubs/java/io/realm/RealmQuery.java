/*
 * Only equality on String values is offered here, where Realm's RealmQuery overloads equalTo for
 * other types and offers many other conditions.
 */
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Stand-in for Realm's RealmQuery: equality conditions on fields, run over the in-memory store. */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The results are loaded at once; they stay live. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    List<E> run() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : Realm.objects(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                matches &= Objects.equals(Realm.field(object, condition.getKey()), condition.getValue());
            }
            if (matches) {
                found.add(clazz.cast(object));
            }
        }
        return found;
    }
}
