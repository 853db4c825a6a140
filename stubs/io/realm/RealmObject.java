// Stand-in for Realm's io.realm.RealmObject. Objects are kept in the Realm's store in memory and
// written to its file with Java serialization on commitTransaction.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
    transient Realm realm;

    /** Removes this object from the Realm it was stored in or read from. */
    public final void deleteFromRealm() {
        // An object never stored or read is ignored here; Realm throws for one.
        if (realm != null) {
            realm.remove(this);
        }
    }
}
