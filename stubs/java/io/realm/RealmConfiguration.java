/*
 * Stand-in for Realm's io.realm.RealmConfiguration (see io.realm.Realm in this folder): the app
 * only builds the default configuration, to name the store that Realm.deleteRealm drops.
 */
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
