/*
 * OpaqueMarker variant carrying a type string; data-class equality compares that string.
 */
package co.gartelor.internal

internal data class UnknownType(internal val type: kotlin.String) : co.gartelor.internal.OpaqueMarker()
