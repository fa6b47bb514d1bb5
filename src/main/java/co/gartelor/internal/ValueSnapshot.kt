/*
 * Wraps one ProgressWire value as a snapshot kind of ProgressUpdate.
 */
package co.gartelor.internal

internal data class Snapshot(
    val value: ProgressWire,
) : ProgressUpdate()
