package co.gartelor.internal

/**
 * Calls the resolver's fetcher with the resolver's context.
 */
internal class ContextInvokeLambda(
  private val owner: IdentifierResolver,
) : suspend () -> Any? {
  /**
   * The context is read when the lambda runs, not when it is created.
   */
  override suspend fun invoke(): Any? =
    owner.gaidFetcher(owner.context)
}
