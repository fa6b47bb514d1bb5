package co.gartelor.internal

/**
 * Builds the HTTP headers of the bound [state].
 */
internal class StateInvoker(
    private val state: HttpHeadersBuilder,
) : () -> Any? {

    /**
     * Headers are rebuilt on every call; nothing is cached here.
     */
    override fun invoke(): Any? = state.buildHeaders()
}
