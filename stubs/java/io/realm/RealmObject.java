package io.realm;

/**
 * Stand-in for Realm's RealmObject (Realm's engine is Android-native only): the base of the classes
 * that the in-memory store of {@link Realm} keeps.
 */
public abstract class RealmObject {
}
