package io.realm;

import java.util.ArrayList;

/** Stand-in for Realm's RealmList: a plain list whose elements can be deleted from the store. */
public class RealmList<E extends RealmObject> extends ArrayList<E> {

    public void deleteAllFromRealm() {
        Realm.delete(this);
        clear();
    }
}
