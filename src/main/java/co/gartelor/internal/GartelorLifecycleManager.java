/*
 * Revalidates and fetches the ALID through an AlidStore obtained from AlidStore.factory, passing a
 * "co.gartelor.sdk" folder inside the app's no-backup files directory. Each method asks the
 * factory for the store with the same directory and logger. Any failure other than cancellation is
 * logged as a warning and swallowed, so persistAlid returns normally and fetchAlid returns null
 * instead of throwing.
 */
package co.gartelor.internal;

import android.content.Context;

import co.gartelor.sdk.api.GartelorConfig;
import co.gartelor.sdk.api.GartelorLogger;
import co.gartelor.sdk.api.GartelorLoggerKt;
import co.gartelor.sdk.api.GartelorSdkPlatform;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

public final class GartelorLifecycleManager {
    public final GartelorConfig config;
    public final GartelorLogger logger;
    public final File storageDir;

    public GartelorLifecycleManager(Context context, GartelorConfig config, GartelorLogger logger) {
        this.config = config;
        this.logger = logger;
        Context appCtx = context.getApplicationContext();
        // Files under getNoBackupFilesDir are excluded from Android auto backup; the application
        // context is used only to locate that directory.
        this.storageDir = new File(appCtx.getNoBackupFilesDir(), "co.gartelor.sdk");
    }

    public final void persistAlid() {
        try {
            AlidStore store = AlidStore.factory.getInstance(this.storageDir, this.logger);
            store.revalidate();
        } catch (CancellationException e) {
            // CancellationException is rethrown so cancellation still propagates; only other
            // exceptions are logged.
            throw e;
        } catch (Exception e2) {
            GartelorLogger gartelorLogger = this.logger;
            StringBuilder stringBuilder = new StringBuilder("ALID persistence failed: ");
            stringBuilder.append(e2.getMessage());
            GartelorLoggerKt.warning(gartelorLogger, "Gartelor.Lifecycle", stringBuilder.toString());
        }
    }

    public final String fetchAlid() {
        try {
            AlidStore store = AlidStore.factory.getInstance(this.storageDir, this.logger);
            // The product code is 1 for the Unity Android platform and 0 for any other platform.
            int productCode = this.config.getSdkPlatform() == GartelorSdkPlatform.UNITY_ANDROID ? 1 : 0;
            Map languageIndexes = RegionLookup.languageIndexes;
            // The default time zone ID and the default locale's language are each mapped to an
            // index by RegionLookup.
            int timeZoneCode = RegionLookup.INSTANCE.regionIndex(TimeZone.getDefault().getID());
            int languageCode = RegionLookup.INSTANCE.languageIndex(Locale.getDefault().getLanguage());
            // The first two AlidParts values are fixed at 1 and 2, and the config's integration
            // key is passed alongside the parts.
            return store.getOrCreate(new AlidParts(1, 2, productCode, timeZoneCode, languageCode),
                    this.config.getIntegrationKey());
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e2) {
            GartelorLogger gartelorLogger = this.logger;
            StringBuilder stringBuilder = new StringBuilder("ALID unavailable this session: ");
            stringBuilder.append(e2.getMessage());
            GartelorLoggerKt.warning(gartelorLogger, "Gartelor.Lifecycle", stringBuilder.toString());
            // Callers get null rather than an exception when the store cannot be reached or fails.
            return null;
        }
    }
}
