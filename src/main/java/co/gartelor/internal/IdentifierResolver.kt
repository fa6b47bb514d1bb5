/*
 * Builds a DeviceIdentity for the SDK from configured values and from identifiers fetched on the
 * device. buildIdentifiers prefers non-blank config values and fetches GAID and ASID only when the
 * OpportunisticIdCollection flags allow it. resolveMissingIds later fills just the Adjust,
 * AppsFlyer and Tenjin ids that are still null, and needsResolution tells a caller whether such a
 * pass could add anything, based on the lazy Boolean flags in adIdFlows. Every fetch goes through
 * resolveSafely, so a failing source yields null plus a warning log instead of an exception, while
 * coroutine cancellation still propagates.
 */
package co.gartelor.internal

import android.content.Context
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.info
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import co.gartelor.sdk.api.warning
import java.util.concurrent.CancellationException

/**
 * Resolves device and attribution identifiers, taken from the config or fetched automatically.
 */
internal class IdentifierResolver(
    val context: Context,
    val consentStore: ContextLoader,
) {
    val gaidFetcher = GaidResolverReference()
    val adidFetcher = FetchAdvertisingIdAction
    val adIdFlows = AttributionSdkClasses()
    val appsFlyerFetcher = ReadStoredValueLambda(context, adIdFlows)
    /**
     * Used by resolveMissingIds for the AppsFlyer id; it reads through adIdFlows.loadAppsFlyerId.
     */
    val tenjinFetcher: suspend (Context) -> String? = { ctx -> adIdFlows.loadAppsFlyerId(ctx) }
    val asidFetcher: suspend (Context) -> String? = { ctx ->
        if (adIdFlows.tenjinLazy.value as Boolean) {
            withContext(Dispatchers.IO) { StoredValueReader({ AnalyticsIdLoader(ctx, adIdFlows).load() }, "Tenjin ID").read() }
        } else {
            null
        }
    }

    /**
     * Whether an attribution id enabled by [idCollection] is still missing from [identity]
     * while its source is available.
     */
    fun needsResolution(
        identity: DeviceIdentity,
        idCollection: OpportunisticIdCollection,
    ): Boolean = (
        idCollection.adjustId && identity.adid == null &&
            adIdFlows.adjustLazy.value as Boolean
    ) || (
        idCollection.appsFlyerId && identity.afid == null &&
            adIdFlows.appsFlyerLazy.value as Boolean
    ) || (
        idCollection.tenjinId && identity.tjid == null &&
            adIdFlows.tenjinLazy.value as Boolean
    )

    /**
     * Builds all identifiers: non-blank [config] values take priority; a missing GAID or ASID is
     * resolved automatically when [idCollection] allows it.
     */
    suspend fun buildIdentifiers(
        config: GartelorConfig,
        idCollection: OpportunisticIdCollection,
        alid: String?,
    ): DeviceIdentity {
        // Blank config strings count as absent, so gaid = "  " leads to resolveGaid, while any
        // non-blank value skips fetching entirely.
        val gaid = (config.gaid?.takeIf { it.isNotBlank() }
            ?: resolveGaid(idCollection))
        val asid = (config.asid?.takeIf { it.isNotBlank() }
            ?: resolveAsid(idCollection))
        // oaid is taken from config as given, with no blank check and no fetch.
        val oaid = config.oaid
        val adid = config.adid?.takeIf { it.isNotBlank() }
        val afid = config.afid?.takeIf { it.isNotBlank() }
        val tjid = config.tjid?.takeIf { it.isNotBlank() }
        // alid comes from the caller rather than config, and a null or blank value becomes null.
        return DeviceIdentity(
            gaid = gaid,
            asid = asid,
            oaid = oaid,
            adid = adid,
            afid = afid,
            alid = alid.takeIf { !it.isNullOrBlank() },
            tjid = tjid,
        )
    }

    /**
     * Attempts to fetch ids that are still missing from [identity] for channels enabled by [idCollection].
     */
    suspend fun resolveMissingIds(
        identity: DeviceIdentity,
        idCollection: OpportunisticIdCollection,
    ): DeviceIdentity {
        // With all three channels off nothing can change, so the same instance is returned.
        if (!idCollection.adjustId && !idCollection.appsFlyerId && !idCollection.tenjinId) return identity

        // An id already present is kept; only a null one is fetched, and only if its channel flag
        // is on.
        val adid = identity.adid
            ?: if (idCollection.adjustId) resolveNamedId("Adjust adid") { ReadStreamLambda(adIdFlows, context)() } else null
        val afid = identity.afid
            ?: if (idCollection.appsFlyerId) {
                resolveNamedId(
                    "AppsFlyer ID",
                    { tenjinFetcher(context) },
                )
            } else {
                null
            }
        val tjid = identity.tjid
            ?: if (idCollection.tenjinId) resolveNamedId("Tenjin ID") { ContextCallbackCoroutine(this)() as String? } else null

        // gaid, asid, oaid and alid pass through unchanged, because this pass never re-resolves
        // them.
        return DeviceIdentity(
            gaid = identity.gaid,
            asid = identity.asid,
            oaid = identity.oaid,
            adid = adid,
            afid = afid,
            alid = identity.alid,
            tjid = tjid,
        )
    }

    private suspend fun resolveGaid(idCollection: OpportunisticIdCollection): String? {
        if (!idCollection.advertisingIds) return null
        // The opt-out stored in consentStore is checked after the advertisingIds flag and blocks
        // the fetch even when collection is enabled.
        if (consentStore.loadOptOut()) {
            Gartelor.logger.info("Gartelor.Lifecycle",
                "GAID auto-resolve skipped: user has opted out of ad tracking",
            )
            return null
        }
        // A thrown error and a null result both give null here, and the success log is written
        // only for a non-null value.
        return resolveSafely(
            "GAID",
            { ContextInvokeLambda(this)() as String? },
        )?.also {
            Gartelor.logger.info("Gartelor.Lifecycle", "GAID resolved automatically")
        }
    }

    private suspend fun resolveAsid(idCollection: OpportunisticIdCollection): String? {
        // No opt-out check applies to ASID; only the vendorIds flag gates it.
        if (!idCollection.vendorIds) return null

        return resolveSafely(
            "ASID",
            ContextInvoker(this),
        )?.also {
            Gartelor.logger.info("Gartelor.Lifecycle", "ASID resolved automatically")
        }
    }

    private suspend fun resolveNamedId(
        name: String,
        block: suspend () -> String?,
    ): String? {
        // Blank results become null, so they are neither logged as resolved nor stored in the
        // identity.
        val value = resolveSafely(name) { block() }?.takeIf(String::isNotBlank)
        return value?.also {
            Gartelor.logger.info("Gartelor.Lifecycle", "$name resolved automatically")
        }
    }

    private suspend fun resolveSafely(
        label: String,
        block: suspend () -> String?,
    ): String? =
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being treated as
            // a failed lookup.
            throw e
        } catch (e: Throwable) {
            // Any other throwable, errors included, is logged with its message and turned into
            // null, so one failing source does not abort the whole identity build.
            Gartelor.logger.warning("Gartelor.Lifecycle",
                "$label auto-resolve failed unexpectedly: ${e.message}",
            )
            null
        }

}
