/*
 * Stand-in for Realm (io.realm), which is not served in a version that the generated
 * TrackerModuleMediator matches and whose native engine does not load here: a small in-memory
 * store with only the members this app calls.
 */
package io.realm;

import java.util.List;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

/** Base class of Realm; holds the per-thread object context that the generated mediator fills. */
public abstract class BaseRealm {
    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    /** The stand-in keeps plain objects and builds no proxies, so the context holds nothing. */
    static final class RealmObjectContext {
        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        }

        public void clear() {
        }
    }
}
