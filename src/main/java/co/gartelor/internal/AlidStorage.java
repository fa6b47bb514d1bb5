package co.gartelor.internal;

import co.gartelor.sdk.api.GartelorLogger;
import co.gartelor.sdk.api.GartelorLoggerKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import kotlin.text.Charsets;

/**
 * On-disk persistence of the ALID. The value is written to a unique temp file in the
 * storage directory and then renamed over the final file.
 */
public final class AlidStorage {
    public final File storageDir;
    public final GartelorLogger logger;

    public AlidStorage(File storageDir, GartelorLogger logger) {
        this.storageDir = Objects.requireNonNull(storageDir);
        this.logger = Objects.requireNonNull(logger);
    }

    /**
     * Writes [value] to the ALID file. Returns true on success; on failure a warning is
     * logged and false is returned.
     */
    public boolean persistValue(String value) {
        // A null value throws here, before any file work, instead of being logged and returning
        // false.
        value.getClass();
        // Write to a unique temp file in the same dir, then rename it over the final path.
        File tmp = null;
        Throwable failure = null;
        try {
            storageDir.mkdirs();
            // The temp file is created in the target directory so the rename stays on one
            // filesystem.
            tmp = File.createTempFile("alid", ".tmp", storageDir);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] bytes = value.getBytes(Charsets.UTF_8);
                out.write(bytes);
                // The bytes are flushed to disk before the rename makes them visible under the
                // final name.
                out.getFD().sync();
            }
            if (!tmp.renameTo(new File(storageDir, "alid_v1"))) {
                throw new IllegalStateException("temp file rename failed");
            }
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            GartelorLoggerKt.warning(logger, "Gartelor.Lifecycle",
                    "ALID persistence failed (" + failure.getClass().getSimpleName() + ") - using in-memory value");
        }
        boolean success = failure == null;
        // After a successful rename the temp name no longer exists and delete does nothing. After
        // a failure it removes the leftover.
        if (tmp != null) {
            tmp.delete();
        }
        return success;
    }
}
