package io.cloudx.sdk.internal.httpclient

/**
 * One named step of the resolver cascade.
 */
internal class ResolverRung(
    val name: String,
    val resolver: HostResolver,
    // True when [resolver] is a pinned resolver.
    val usesPinnedResolver: Boolean = false,
)
