/*
 * Stand-in for Realm's io.realm.RealmObject (see io.realm.Realm in this folder).
 */
package io.realm;

/** Base class of the objects that Realm stores. */
public abstract class RealmObject {
}
