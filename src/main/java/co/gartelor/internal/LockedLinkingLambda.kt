/*
 * Builds a coroutine block that reads the store's file under its mutex and returns what it read.
 */
package co.gartelor.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal fun <T : Any> lockedLinkingLambda(target: JsonFileStore<T>): suspend CoroutineScope.() -> Any? {
    return {
        target.mutex.withLock {
            target.readFile()
        }
    }
}
