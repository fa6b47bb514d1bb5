/*
 * Callback that, each time it is invoked, removes its one ActivityReference from the resolver's
 * references.
 */
package co.gartelor.internal

internal class RemoveCallbackAction(
    private val host: ActivityResolver,
    private val callback: ActivityReference
) : () -> Unit {
    override fun invoke() {
        host.references.remove(callback)
    }
}
