package co.gartelor.internal

/**
 * Calls trackSessionChange with both arguments null and returns its result as is.
 */
class ResumeContinuation(private val owner: SdkCore) {
    suspend fun run(): Any? =
        owner.trackSessionChange(null, null)
}
