package co.gartelor.internal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Applies [action] to the stored value under the store's mutex and writes the
 * result back. Failures other than cancellation are returned as a failed [Result].
 */
internal class MutexedAction<T : Any>(
    private val owner: JsonFileStore<T>,
    private val action: (T) -> T,
) {
    suspend fun run(): Result<T> =
            owner.mutex.withLock {
                try {
                    val value = action(owner.load())
                    owner.writeFile(value)
                    Result.success(value)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
}
