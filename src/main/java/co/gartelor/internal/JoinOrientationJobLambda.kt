package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Waits for the orientation job, if there is one.
 */
internal class JoinOrientationJobLambda(
  private val owner: AppLifecycleTracker,
) : suspend (CoroutineScope) -> Unit? {
  /**
   * Returns null at once when there is no orientation job, otherwise suspends until it finishes.
   */
  override suspend fun invoke(scope: CoroutineScope): Unit? =
    owner.orientationJob?.join()
}
