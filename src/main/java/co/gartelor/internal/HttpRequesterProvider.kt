package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

/**
 * Construct the [HttpRequester] from the dependency graph's HTTP configuration.
 */
internal class HttpRequesterProvider(private val dependencies: SdkComponents) : () -> HttpRequester {
    /**
     * Headers are read on every call, and each call builds a new HttpRequester.
     */
    override fun invoke(): HttpRequester = HttpRequester(dependencies.httpConfig.value.headers, Gartelor.logger, baseUrl(dependencies.config.backend))
}
