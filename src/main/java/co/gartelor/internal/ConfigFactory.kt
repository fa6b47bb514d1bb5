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
		owner.httpRequester,
		owner.sharedPreferencesData,
		Gartelor.logger,
		owner.clientId,
		owner.context.packageName,
		owner.config.disabledFeatures,
		baseUrl(owner.config.backend),
	)
}
