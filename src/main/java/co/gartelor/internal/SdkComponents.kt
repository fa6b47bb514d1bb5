package co.gartelor.internal

import android.content.Context
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's dependency graph for one initialization: the factories beside it read its values, and
 * [build] returns the [SdkCore] that runs the session.
 */
internal class SdkComponents(
    val context: Context,
    val config: GartelorConfig,
    val identifiers: DeviceIdentity,
    val sharedPreferencesData: CachedStore,
    val trackingEventsStorage: TrackingEventsStore,
    val adTrackingOptOutStore: ContextLoader,
    val identifierResolver: IdentifierResolver,
    val lifecycleManager: GartelorLifecycleManager,
) {
    val logger get() = Gartelor.logger
    val clientId: String = config.integrationKey
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SdkExceptionHandler(CoroutineExceptionHandler))
    val httpConfig = lazy(FeatureStateFactory(this))
    val httpRequester by lazy(HttpRequesterProvider(this))
    val network get() = httpRequester
    val store get() = trackingEventsStorage
    val messageStore get() = sharedPreferencesData
    val linkingStrategyManager by lazy(ConfigFactory(this))
    val requestFactory = lazy { RequestFactory(httpRequester, linkingStrategyManager) }
    val requestFactoryLazy get() = requestFactory
    val eventDispatcher = lazy(ServiceFactory(this))
    val progressHolder = ProgressHolder()

    fun build(): SdkCore = SdkCore(
        context,
        scope,
        config,
        linkingStrategyManager,
        RewardHubClientFactory(this)(),
        CoreConfigFactoryLambda(this)(),
        eventDispatcher.value,
        progressHolder,
        adTrackingOptOutStore,
        identifierResolver,
        lifecycleManager,
        httpRequester,
        identifiers,
        sharedPreferencesData,
        trackingEventsStorage,
        logger,
    )
}
