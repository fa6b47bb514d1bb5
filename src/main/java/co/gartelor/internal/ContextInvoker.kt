/*
 * A suspend callable that runs the owner's adidFetcher with the owner's context.
 */
package co.gartelor.internal

internal class ContextInvoker(private val owner: IdentifierResolver) : suspend () -> String? {

    override suspend fun invoke(): String? {
        return owner.adidFetcher(owner.context)
    }
}
