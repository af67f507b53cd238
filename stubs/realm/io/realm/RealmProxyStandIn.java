/*
 * Stand-in for Realm (io.realm), which is not served in a version that the generated
 * TrackerModuleMediator matches and whose native engine does not load here: a small in-memory
 * store with only the members this app calls.
 */
package io.realm;

import android.util.JsonReader;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;

/**
 * The static members that the generated mediator calls on PositionRealmProxy and
 * TextMessageRealmProxy. The stand-in stores plain objects and never routes through them.
 */
class RealmProxyStandIn {
    RealmProxyStandIn() {
        throw unused();
    }

    static Table initTable(SharedRealm sharedRealm) {
        throw unused();
    }

    static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        throw unused();
    }

    static ColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        throw unused();
    }

    static List<String> getFieldNames() {
        throw unused();
    }

    static String getTableName() {
        throw unused();
    }

    static <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        throw unused();
    }

    static void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static RealmModel createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw unused();
    }

    static RealmModel createUsingJsonStream(Realm realm, JsonReader reader) {
        throw unused();
    }

    static <E extends RealmModel> E createDetachedCopy(E object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw unused();
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("The Realm stand-in stores plain objects and builds no proxies");
    }
}
