/*
 * Builds a new SdkStateStore on each call from SdkComponents. It passes the scope, preferences
 * data and progress holder, the values of the request factory and event dispatcher, config
 * settings and the global Gartelor logger.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

internal class CoreConfigFactoryLambda(
    private val components: SdkComponents,
) : Function0<SdkStateStore> {
    /**
     * Creates a new [SdkStateStore] from the components and their config.
     */
    override fun invoke(): SdkStateStore {
        // Config is read once, so every config-derived argument comes from the same object.
        val configSnapshot =
            components.config
        return SdkStateStore(
            components.scope,
            configSnapshot.accountId,
            components.requestFactory.value,
            components.sharedPreferencesData,
            configSnapshot.notificationsPollingIntervalSec,
            components.eventDispatcher.value,
            configSnapshot.disabledFeatures,
            configSnapshot.sdkPlatform,
            components.progressHolder,
            Gartelor.logger,
        )
    }
}
