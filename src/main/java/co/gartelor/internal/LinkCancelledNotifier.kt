/*
 * Function object that calls Gartelor.onLinkCancelled each time it's invoked.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor

internal object LinkCancelledNotifier : () -> Unit {
    override fun invoke() { Gartelor.onLinkCancelled() }
}
