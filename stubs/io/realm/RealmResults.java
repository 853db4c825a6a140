// Stand-in for Realm's io.realm.RealmResults: the objects a query found, in query order.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    /** The results are complete when built. */
    public boolean load() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        // Works outside a transaction, where Realm throws.
        for (E e : this) {
            realm.remove(e);
        }
        boolean any = !isEmpty();
        clear();
        return any;
    }
}
