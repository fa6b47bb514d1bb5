package co.gartelor.internal

/**
 * Creates an [HttpHeadersBuilder] from the SDK's context, config and
 * identifiers. The context must already be set.
 */
internal class FeatureStateFactory(
    private val source: SdkComponents,
) : () -> HttpHeadersBuilder {

    override fun invoke(): HttpHeadersBuilder {
        // Throws NullPointerException if called before the context is set.
        val context = source.context!!
        // Read once so the builder gets the config and its disabledFeatures from the same object.
        val liveConfig = source.config
        return HttpHeadersBuilder(
            context,
            liveConfig,
            source.identifiers,
            liveConfig.disabledFeatures,
        )
    }
}
