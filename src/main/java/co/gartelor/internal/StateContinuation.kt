/*
 * Calls resolveGaid with null on the resolver and returns its result.
 */
package co.gartelor.internal

internal class StateContinuation(private val owner: IdentifierResolver) {
    suspend fun run(): Any? =
        owner.resolveGaid(null)
}
