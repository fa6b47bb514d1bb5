package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

/** Creates the [LinkingStrategyManager] from the [SdkComponents]. */
internal class ConfigFactory(
	private val owner: SdkComponents
) : () -> LinkingStrategyManager {
	/**
	 * Each call builds a new manager from the owner's current values. The logger comes from
	 * Gartelor rather than the owner.
	 */
	override fun invoke(): LinkingStrategyManager = LinkingStrategyManager(
		httpRequester = owner.httpRequester,
		clientId = owner.clientId,
		logger = Gartelor.logger,
		integrationKey = owner.config.integrationKey,
		packageName = owner.context.packageName,
		disabledFeatures = owner.config.disabledFeatures,
		baseUrl = owner.config.backend.baseUrl
	)
}
