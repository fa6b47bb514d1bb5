/*
 * Empty callback for places that need a lambda but no action.
 */
package co.gartelor.internal

internal val noOp: () -> Unit = {}
