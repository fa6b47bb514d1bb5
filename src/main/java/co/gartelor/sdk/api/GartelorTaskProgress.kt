/*
 * Pairs a current value with its target, both stored as Long.
 */
package co.gartelor.sdk.api

public data class GartelorTaskProgress(
    val value: Long,
    val target: Long,
)
