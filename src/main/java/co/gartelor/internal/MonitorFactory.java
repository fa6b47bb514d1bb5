/*
 * Returns the AlidStore held in AlidStore.instance. The first time, it creates the store under
 * this factory's lock, backed by an AlidStorage for the given directory and logger.
 */
package co.gartelor.internal;

import co.gartelor.sdk.api.GartelorLogger;

import java.io.File;

public final class MonitorFactory {
    public final AlidStore getInstance(File dataDir, GartelorLogger logger) {
        // Once a store exists, the dataDir and logger passed on later calls are ignored.
        AlidStore instance = AlidStore.instance;
        if (instance == null) {
            AlidStore created;
            // double-checked creation of the shared store
            synchronized (this) {
                created = AlidStore.instance;
                if (created == null) {
                    created = new AlidStore(new AlidStorage(dataDir, logger), logger);
                    AlidStore.instance = created;
                }
            }
            return created;
        }
        return instance;
    }
}
