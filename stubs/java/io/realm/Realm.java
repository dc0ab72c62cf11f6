/*
 * Objects here stay plain Java objects whose fields can be changed outside any transaction,
 * whereas Realm's managed objects throw IllegalStateException on writes outside one.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm (io.realm:realm-android-library), whose engine is Android-native only: one
 * in-memory store for the process, shared by every instance. A write transaction holds the store's
 * lock; its commit makes every live RealmResults run its query again.
 */
public class Realm {

    private static final List<RealmObject> STORE = new ArrayList<>();
    private static final List<WeakReference<RealmResults<?>>> LIVE = new ArrayList<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static Context context;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getDefaultInstance() {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        // This stub returns a fresh instance on every call, where Realm hands back a
        // reference-counted instance cached per thread.
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        WRITE.lock();
    }

    public void commitTransaction() {
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (LIVE) {
            for (Iterator<WeakReference<RealmResults<?>>> it = LIVE.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null) {
                    it.remove();
                } else {
                    live.add(results);
                }
            }
        }
        WRITE.unlock();
        for (RealmResults<?> results : live) {
            results.changed();
        }
    }

    /** A new object in the store, its RealmList fields empty lists. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // No write transaction is required here, where Realm throws IllegalStateException if
        // createObject runs outside one.
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    field.set(object, new RealmList<>());
                }
            }
            synchronized (STORE) {
                STORE.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Runs the transaction on a thread of its own and reports success or the error on the calling
     * thread's looper.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        final Handler caller = new Handler(Looper.myLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = new Realm();
                realm.beginTransaction();
                try {
                    transaction.execute(realm);
                } catch (final Throwable error) {
                    // The lock is released but nothing the transaction did is undone, whereas
                    // Realm cancels an async transaction that throws.
                    WRITE.unlock();
                    caller.post(new Runnable() {
                        @Override
                        public void run() {
                            onError.onError(error);
                        }
                    });
                    return;
                }
                realm.commitTransaction();
                caller.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess.onSuccess();
                    }
                });
            }
        }, "realm-async-transaction").start();
    }

    static List<RealmObject> objects(Class<?> clazz) {
        List<RealmObject> found = new ArrayList<>();
        synchronized (STORE) {
            for (RealmObject object : STORE) {
                if (clazz.isInstance(object)) {
                    found.add(object);
                }
            }
        }
        return found;
    }

    static void delete(Collection<? extends RealmObject> objects) {
        synchronized (STORE) {
            STORE.removeAll(objects);
        }
    }

    static void track(RealmResults<?> results) {
        synchronized (LIVE) {
            LIVE.add(new WeakReference<RealmResults<?>>(results));
        }
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName(), e);
        }
    }
}
