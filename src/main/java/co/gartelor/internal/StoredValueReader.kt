/*
 * Wraps a suspend value source for a named key. It returns the trimmed text, or null when the
 * value is absent, empty after trimming, or the read throws.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.warning
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

internal class StoredValueReader(
    private val block: suspend () -> String?,
    private val key: String,
) {
    suspend fun read(): String? = try {
        block.invoke()?.trim()?.takeIf { it.isNotEmpty() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: FileNotFoundException) {
        Gartelor.logger.debug("Gartelor.Lifecycle", "$key not stored yet")
        null
    } catch (t: Throwable) {
        Gartelor.logger.warning("Gartelor.Lifecycle", "$key read failed: $t")
        null
    }
}
