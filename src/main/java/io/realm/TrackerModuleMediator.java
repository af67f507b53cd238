/*
 * Routes Realm schema, object-creation and copy operations to the per-class proxy code for the two
 * tracker models, Position and TextMessage. Each method matches the model class by exact equality
 * and calls the matching proxy's static method; any other class ends in the exception from
 * getMissingProxyClassException. Methods given an object rather than a class first recover the
 * model class, stepping from a proxy instance to its superclass. newInstance hands data to the
 * proxy constructors through the per-thread BaseRealm.objectContext, which it fills before
 * construction and clears afterwards.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@io.realm.annotations.RealmModule
class TrackerModuleMediator extends io.realm.internal.RealmProxyMediator {

    /**
     * Model classes this mediator handles. The same two classes are tested in every if/else chain
     * below, so a model added here also needs a branch in each method, or it will reach the
     * missing-proxy exception.
     */
    private static final java.util.Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Built as a mutable set, then wrapped unmodifiable so callers of getModelClasses cannot
        // change the shared static set.
        java.util.Set<Class<? extends RealmModel>> modelClasses = new java.util.HashSet<Class<? extends RealmModel>>();
        modelClasses.add(ru.rallerel.gelios.tracker.core.model.Position.class);
        modelClasses.add(ru.rallerel.gelios.tracker.core.model.TextMessage.class);
        MODEL_CLASSES = java.util.Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Creates a model's table through its proxy's initTable; checkClass is called before any
     * branch runs.
     */
    @Override
    public io.realm.internal.Table createTable(Class<? extends RealmModel> clazz, io.realm.internal.SharedRealm sharedRealm) {
        checkClass(clazz);

        // Uses exact equals, not isAssignableFrom, so a subclass of Position passed here does not
        // match and falls through to the throw.
        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return PositionRealmProxy.initTable(sharedRealm);
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return TextMessageRealmProxy.initTable(sharedRealm);
        } else {
            // Reached for any class other than the two models.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds the model's schema inside the given RealmSchema through the proxy.
     */
    @Override
    public io.realm.RealmObjectSchema createRealmObjectSchema(Class<? extends RealmModel> clazz, io.realm.RealmSchema realmSchema) {
        checkClass(clazz);

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return PositionRealmProxy.createRealmObjectSchema(realmSchema);
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return TextMessageRealmProxy.createRealmObjectSchema(realmSchema);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Validates an existing table against the model and returns its ColumnInfo; allowExtraColumns
     * is passed through unchanged, so the proxy decides whether extra columns are accepted.
     */
    @Override
    public io.realm.internal.ColumnInfo validateTable(Class<? extends RealmModel> clazz, io.realm.internal.SharedRealm sharedRealm, boolean allowExtraColumns) {
        checkClass(clazz);

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return PositionRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return TextMessageRealmProxy.validateTable(sharedRealm, allowExtraColumns);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public java.util.List<String> getFieldNames(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return PositionRealmProxy.getFieldNames();
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return TextMessageRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return PositionRealmProxy.getTableName();
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return TextMessageRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates a proxy bound to an existing row. The proxy constructor takes no arguments, so the
     * realm, row, column info, default-value flag and excluded fields are stored in the thread's
     * object context before it runs.
     */
    @Override
    public <E extends RealmModel> E newInstance(
            Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Read once and reused, so set and clear act on the same per-thread instance.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
            try {
                // baseRealm is typed Object and cast here, inside the try, so a wrong type still
                // reaches the finally block.
                objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
                checkClass(clazz);

                if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
                    // clazz.cast returns the proxy typed as E; it throws ClassCastException if the
                    // proxy does not extend the model class.
                    return clazz.cast(new PositionRealmProxy());
                } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
                    return clazz.cast(new TextMessageRealmProxy());
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            } finally {
                // Runs on success and on every throw, including the missing-proxy case, so the
                // thread does not keep this call's row or column info for the next construction.
                objectContext.clear();
            }
    }

    @Override
    public java.util.Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies an object into the realm, passing the update flag and the cache of already handled
     * objects on to the proxy's copyOrUpdate.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel,
            RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>)
                ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // For a RealmObjectProxy whose class extends Position, getSuperclass gives Position; a
        // plain new Position() gives Position directly, so the chain always compares model
        // classes.
        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return clazz.cast(PositionRealmProxy.copyOrUpdate(realm, (ru.rallerel.gelios.tracker.core.model.Position) obj, update, cache));
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return clazz.cast(TextMessageRealmProxy.copyOrUpdate(realm, (ru.rallerel.gelios.tracker.core.model.TextMessage) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Same class recovery as copyOrUpdate; the Long-valued cache is passed through to the proxy's
     * insert.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>)
                ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            PositionRealmProxy.insert(realm, (ru.rallerel.gelios.tracker.core.model.Position) object, cache);
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            TextMessageRealmProxy.insert(realm, (ru.rallerel.gelios.tracker.core.model.TextMessage) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The class of the first element picks the proxy for the whole collection. That element is
     * inserted alone, then the iterator, already past it, goes to the proxy's iterator overload
     * for the rest.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        java.util.Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache for the whole call, presized to the element count and shared by the single
        // insert and the iterator insert; three Positions start it at capacity 3.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // For an empty collection nothing is inserted and no exception is raised.
        if (iterator.hasNext()) {
            //  We access the first item in the Collection to be able to inspect the class
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>)
                ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
                PositionRealmProxy.insert(realm, (ru.rallerel.gelios.tracker.core.model.Position) object, cache);
            } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
                TextMessageRealmProxy.insert(realm, (ru.rallerel.gelios.tracker.core.model.TextMessage) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Checked again so a one-element collection stops after the single insert; for [a, b,
            // c], a goes through the single insert and b and c through the iterator overload.
            if (iterator.hasNext()) {
                if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
                    PositionRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
                    TextMessageRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same class recovery and dispatch as the single insert, calling the proxies' insertOrUpdate
     * instead.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>)
                ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            PositionRealmProxy.insertOrUpdate(realm, (ru.rallerel.gelios.tracker.core.model.Position) obj, cache);
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            TextMessageRealmProxy.insertOrUpdate(realm, (ru.rallerel.gelios.tracker.core.model.TextMessage) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Same first-element dispatch as the collection insert, with one shared cache; an empty
     * collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        java.util.Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            //  We access the first item in the Collection to be able to inspect the class
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>)
                ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
                PositionRealmProxy.insertOrUpdate(realm, (ru.rallerel.gelios.tracker.core.model.Position) object, cache);
            } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
                TextMessageRealmProxy.insertOrUpdate(realm, (ru.rallerel.gelios.tracker.core.model.TextMessage) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {
                if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
                    PositionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
                    TextMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Dispatches JSONObject input to the proxy with the update flag unchanged; JSONException
     * propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return clazz.cast(PositionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return clazz.cast(TextMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one object from an Android JsonReader through the proxy; IOException propagates.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            return clazz.cast(PositionRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return clazz.cast(TextMessageRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel,
            RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Unlike copyOrUpdate, the superclass is always taken, so realmObject must be a proxy
        // instance; a plain Position would give Position's superclass instead of Position.
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(ru.rallerel.gelios.tracker.core.model.Position.class)) {
            // The proxy starts at depth 0 and counts toward the caller's maxDepth, sharing the
            // cache of copied objects.
            return clazz.cast(PositionRealmProxy.createDetachedCopy((ru.rallerel.gelios.tracker.core.model.Position) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.rallerel.gelios.tracker.core.model.TextMessage.class)) {
            return clazz.cast(TextMessageRealmProxy.createDetachedCopy((ru.rallerel.gelios.tracker.core.model.TextMessage) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Fixed answer of true given to the base mediator.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
