package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

/**
 * Builds a new EventDispatcher on every call, using Gartelor.logger as it is at that moment.
 */
internal class ServiceFactory(
    private val host: SdkComponents
) : () -> EventDispatcher {
    override fun invoke(): EventDispatcher {
        return EventDispatcher(
            store = host.store,
            network = host.network,
            deviceIdProvider = host.deviceIdProvider.value,
            attributionProvider = host.attributionProvider.value,
            logger = Gartelor.logger
        )
    }
}
