/*
 * On a thread without a looper, listeners here run on the committing thread, whereas Realm refuses
 * change listeners on such threads with IllegalStateException.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: a live list that runs its query and sort again after each
 * commit, then tells its listeners on the looper that added them.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private volatile List<E> rows = Collections.emptyList();

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        update();
        Realm.track(this);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, fieldName, sortOrder);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    /** The query runs when the results are made, so they are always loaded. */
    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        // This runs outside a write transaction here, where Realm's deleteAllFromRealm throws
        // IllegalStateException.
        boolean any = !rows.isEmpty();
        Realm.delete(rows);
        rows = Collections.emptyList();
        return any;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Called after each commit: runs again on this results' own looper. */
    void changed() {
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                update();
                for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
                    listener.onChange(RealmResults.this);
                }
            }
        };
        if (handler == null) {
            refresh.run();
        } else {
            handler.post(refresh);
        }
    }

    @SuppressWarnings("unchecked")
    private void update() {
        List<E> found = query.run();
        if (sortField != null) {
            Comparator<E> order = Comparator.nullsFirst(Comparator.comparing(
                    (E object) -> (Comparable<Object>) Realm.field(object, sortField),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
            found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        rows = found;
    }
}
