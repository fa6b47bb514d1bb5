/*
 * Sets up the SDK core for a given configuration, one call at a time under the shared mutex.
 * Devices below API 25 and configs that fail validation are rejected through the status and error
 * callbacks before any store is created. Otherwise it gathers the stores, identifier resolver and
 * lifecycle manager and resolves identifiers, then stops early if a core already runs with the
 * same config. A rejected testing backend is replaced by production, any previous core is shut
 * down, and a device with no identifiers ends without a core. Only after that is a new
 * SdkComponents built, the caller's config recorded, the backend warning reported and the core
 * started.
 */
package co.gartelor.sdk.api

import android.content.Context
import co.gartelor.internal.GartelorLifecycleManager
import co.gartelor.internal.AttributionParams
import co.gartelor.internal.BackendValidator
import co.gartelor.internal.ContextLoader
import co.gartelor.internal.IdentifierResolver
import co.gartelor.internal.OpportunisticIdCollection
import co.gartelor.internal.SdkComponents
import kotlinx.coroutines.sync.withLock

/**
 * Suspending initialization job run under [Gartelor.initMutex].
 */
internal class InitializeGartelorLambda(
    private val logger: GartelorLogger,
    private val context: Context,
    private val config: GartelorConfig,
) {
    /**
     * The whole body runs under the mutex, so concurrent initialize calls run one after another
     * and never interleave their checks and writes to Gartelor.sdkCore and Gartelor.config.
     */
    suspend operator fun invoke() {
        Gartelor.initMutex.withLock {
            // The logger is replaced before any check, so even the early returns below log through
            // the newly supplied logger.
            Gartelor.logger = logger
            logger.info("Gartelor.Lifecycle", "Initialization started")

            // For example, API 24 returns here with Gartelor.sdkCore and Gartelor.config left
            // exactly as they were.
            if (Gartelor.currentSdkInt < 25) {
                logger.warning(
                    "Gartelor.Lifecycle",
                    "OS version (API ${Gartelor.currentSdkInt}) below minimum supported " +
                        "(API 25) - feature unavailable on this device",
                )
                Gartelor.invokeOnStatusChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN))
                Gartelor.invokeOnError(
                    GartelorError.InvalidState(
                        "Operation not allowed: OS version below minimum supported (API 25)",
                    ),
                )
                return
            }

            // The stores, resolver and lifecycle manager receive the application context, while
            // SdkComponents below receives the context as passed in.
            val applicationContext = context.applicationContext

            // A non-null message means the config is rejected, and nothing has been created or
            // changed yet apart from the logger.
            AttributionParams.validationError(config)?.let { err ->
                logger.error("Gartelor.Lifecycle", "Config validation failed: $err")
                Gartelor.invokeOnError(
                    GartelorError.InvalidConfiguration("Invalid SDK configuration: $err"),
                )
                return
            }

            val sdkPreferencesStore = Gartelor.getOrCreateSdkPreferencesStore(applicationContext)
            val trackingEventsStore = Gartelor.getOrCreateTrackingEventsStore(applicationContext)
            val adTrackingOptOutStore = ContextLoader(sdkPreferencesStore)
            val identifierResolver = IdentifierResolver(applicationContext, adTrackingOptOutStore)
            val lifecycleManager = GartelorLifecycleManager(applicationContext, config, logger)
            val opportunisticIds = OpportunisticIdCollection()

            // The alid is fetched before identifiers are built because buildIdentifiers takes it
            // as an input.
            val alid = lifecycleManager.fetchAlid()
            val identifiers = identifierResolver.buildIdentifiers(config, opportunisticIds, alid)

            val existingCore = Gartelor.sdkCore
            // Both sides are checked because sdkCore holds the effective config, which differs
            // from the caller's config when the backend was swapped. Gartelor.config keeps the
            // caller's value. This runs after fetchAlid and identifier building, so a repeated
            // call still does that work.
            if (existingCore?.config == config || (existingCore != null && Gartelor.config == config)) {
                logger.debug("Gartelor.Lifecycle", "initialize() called with same config - ignoring")
                return
            }

            val warning = BackendValidator.validateTestingBackend(config, applicationContext)
            // A non-null warning means the testing backend was not accepted; copy keeps every
            // other field of the caller's config.
            val effectiveConfig = if (warning == null) {
                config
            } else {
                config.copy(backend = GartelorBackend.production)
            }

            // From this point on, any early return leaves Gartelor.sdkCore null, because the old
            // core is already shut down.
            if (Gartelor.sdkCore != null) {
                logger.info("Gartelor.Lifecycle", "Re-initializing with different config")
                Gartelor.sdkCore?.shutdown()
                Gartelor.sdkCore = null
            }

            Gartelor.warnOversizedMeta(effectiveConfig, logger)

            // Returning here leaves Gartelor.config holding the previous caller's value, but with
            // no core, so a later call with that config is not treated as a repeat.
            if (identifiers.isEmpty) {
                logger.warning(
                    "Gartelor.Lifecycle",
                    "No device or partner identifiers available - feature unavailable on this device",
                )
                Gartelor.invokeOnStatusChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN))
                Gartelor.invokeOnError(
                    GartelorError.InvalidState(
                        "Operation not allowed: No device or partner identifiers available",
                    ),
                )
                return
            }

            Gartelor.sdkCore = SdkComponents(
                context = context,
                config = effectiveConfig,
                identifiers = identifiers,
                sharedPreferencesData = sdkPreferencesStore,
                trackingEventsStorage = trackingEventsStore,
                adTrackingOptOutStore = adTrackingOptOutStore,
                identifierResolver = identifierResolver,
                lifecycleManager = lifecycleManager,
            ).build()
            // The caller's config is stored, not effectiveConfig, and this is the value the second
            // half of the same-config check compares against.
            Gartelor.config = config

            // The warning is reported only after the production-backed core exists, and before it
            // is started.
            if (warning != null) {
                logger.error("Gartelor.Lifecycle", warning)
                Gartelor.invokeOnError(GartelorError.InvalidConfiguration(warning))
            }
            Gartelor.sdkCore?.start()
        }
    }
}
