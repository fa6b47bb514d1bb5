package co.gartelor.internal

/**
 * Callback that ignores the block it receives.
 */
internal object NoOpBlock : (Function1<*, *>) -> Unit {
    /**
     * The block is never invoked; calling this has no effect.
     */
    override fun invoke(block: Function1<*, *>) {}
}
