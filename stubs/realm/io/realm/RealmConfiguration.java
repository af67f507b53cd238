/*
 * Stand-in for Realm (io.realm), which is not served in a version that the generated
 * TrackerModuleMediator matches and whose native engine does not load here: a small in-memory
 * store with only the members this app calls.
 */
package io.realm;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import io.realm.internal.RealmProxyMediator;

/**
 * The realm file (default.realm in the files folder of the context given to Realm.init) and its
 * schema, the model classes of the generated mediator io.realm.&lt;module name&gt;Mediator of each module.
 */
public class RealmConfiguration {
    private final String path;
    private final Set<Class<? extends RealmModel>> schema;

    private RealmConfiguration(String path, Set<Class<? extends RealmModel>> schema) {
        this.path = path;
        this.schema = schema;
    }

    String getPath() {
        return path;
    }

    Set<Class<? extends RealmModel>> getSchema() {
        return schema;
    }

    public static class Builder {
        private final File directory = Realm.getApplicationContext().getFilesDir();
        private final Set<Class<? extends RealmModel>> schema = new LinkedHashSet<>();

        public Builder modules(Object baseModule, Object... additionalModules) {
            schema.clear();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        private void addModule(Object module) {
            String mediator = "io.realm." + module.getClass().getSimpleName() + "Mediator";
            try {
                schema.addAll(((RealmProxyMediator) Class.forName(mediator).getDeclaredConstructor().newInstance()).getModelClasses());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not find " + mediator, e);
            }
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, "default.realm").getAbsolutePath(), schema);
        }
    }
}
