/*
 * Stand-in for Realm's io.realm.RealmQuery (see io.realm.Realm in this folder).
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** A query on the stored objects of one class: field conditions, then the first match. */
public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final Map<String, String> conditions = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    /** A copy of the first stored object whose fields equal every condition, or null. */
    public E findFirst() {
        return Realm.findFirst(clazz, conditions);
    }
}
