package io.realm;

/** Stand-in for Realm's RealmChangeListener: told of each commit, on the looper that added it. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
