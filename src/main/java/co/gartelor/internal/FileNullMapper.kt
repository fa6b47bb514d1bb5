/*
 * Function that maps any File to null, ignoring its argument.
 */
package co.gartelor.internal

import java.io.File

internal object FileNullMapper : (File) -> Nothing? {
    override fun invoke(file: File): Nothing? = null
}
