package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic
import okhttp3.Interceptor

/**
 * Internal SDK testing configuration.
 */
@Deprecated(message = "Internal use only. Do not use.")
object CXDebugConfig {

    // ── SDK control surface ───────────────────────────────────────────────────

    /**
     * SDK initialization endpoint.
     * Defaults to [CXInitServer.Production]. Test-only.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var initServer: CXInitServer = CXInitServer.Production

    /**
     * Forces test mode when non-null. Test-only.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var forceTestMode: Boolean? = null

    /**
     * Synthetic bid response asset path. Test-only.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @Volatile
    @JvmStatic
    var syntheticBidResponseAssetPath: String? = null

    /**
     * Additional debug [Interceptor]s. Empty by default.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var debugHttpInterceptors: List<Interceptor> = emptyList()

    /**
     * Allows cleartext OMID verification. Test-only.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var allowCleartextOmidVerification: Boolean = false

    /**
     * Overrides the package name when non-null. Test-only.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var packageNameOverride: String? = null

    /**
     * Control surface of the VAST cert playground, if one is registered.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var vastCertControlSurface: VastCertControlSurface? = null

    /**
     * Toggles sinkhole rescue. Setting it to false increments [sinkholeRescueEpoch].
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @Volatile
    @JvmStatic
    var sinkholeRescueEnabled: Boolean = true
        set(value) {
            // The field is written before the epoch moves.
            field = value
            // Every assignment of false increments the epoch, including false to false; assigning
            // true leaves it unchanged. A reader holding an older epoch value can tell that rescue
            // was disabled at least once since it read it.
            if (!value) sinkholeRescueEpoch.incrementAndGet()
        }

    /**
     * Incremented each time [sinkholeRescueEnabled] is set to false.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    val sinkholeRescueEpoch = AtomicInteger(0)

    /**
     * In-session config apply toggle. Off by default.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var inSessionConfigApplyEnabled: Boolean = false

    // ── Deinitialization ──────────────────────────────────────────────────────

    /**
     * Deinitializes the SDK.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    fun deinitialize() {
        logger.i("deinitialize()")
        // Teardown itself is left to CXSdk.instance.
        CXSdk.instance.deinitialize()
    }

    /**
     * Actions of the VAST cert playground.
     */
    interface VastCertControlSurface {
        /**
         * Called by debug tooling through vastCertControlSurface when a playground is registered.
         */
        fun clickCta()
        fun toggleMuted()
    }

    private val logger = CXLogger.forComponent("CXDebugConfig")
}
