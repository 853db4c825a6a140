// Stand-in for Realm's io.realm.RealmList: a plain list of objects handed to copyToRealm.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
