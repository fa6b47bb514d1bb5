package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

/**
 * Builds a new RefreshScheduler on every call, using Gartelor.logger as it is at that moment.
 */
internal class ServiceFactory(
    private val host: SdkComponents
) : () -> RefreshScheduler {
    override fun invoke(): RefreshScheduler {
        return RefreshScheduler(
            host.scope,
            host.store,
            host.network,
            host.linkingStrategyManager,
            Gartelor.logger,
        )
    }
}
