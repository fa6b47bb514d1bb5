package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.AuctionConfigSignalHandler
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** The services of one initialized session, built by [InitializationService]. */
internal class CXSdkContext(
    val configuration: CloudXInitializationConfiguration,
    val configService: ConfigService,
    val configStore: ConfigStore,
    /** Hands a config announced in an auction response to [configStore]; the ad factories' sink. */
    val auctionConfigSignalHandler: AuctionConfigSignalHandler,
    val adapterFactories: AdapterFactories,
    val adapterReadiness: AdapterReadinessRegistry,
    val bidTokenCoalescer: BidTokenCollectionCoalescer,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val crashTelemetryTracker: CrashTelemetryTracker,
    val privacyForwarder: PrivacyForwarder,
    val waterfallStartCoordinator: WaterfallRequestStartCoordinator,
    private val installCrashHandler: () -> Unit,
) {
    /** The session goes live: privacy reaches the adapters, a pending crash is sent, crashes are kept. */
    fun activate() {
        privacyForwarder.startListening()
        crashTelemetryTracker.sendPendingCrash()
        installCrashHandler()
    }

    /** Stops what the session started; used when a built context is not published or is torn down. */
    fun discard() {
        privacyForwarder.stopListening()
        configService.cancel()
        auctionConfigSignalHandler.cancel()
        bidTokenCoalescer.cancel()
        metricsTelemetryTracker.stop()
    }
}
