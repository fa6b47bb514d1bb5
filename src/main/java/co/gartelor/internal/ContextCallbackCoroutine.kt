/*
 * Calls the resolver's asidFetcher with the resolver's own context and returns whatever it yields.
 */
package co.gartelor.internal

internal class ContextCallbackCoroutine(private val fetcher: IdentifierResolver) {
    suspend operator fun invoke(): Any? = fetcher.asidFetcher(fetcher.context)
}
