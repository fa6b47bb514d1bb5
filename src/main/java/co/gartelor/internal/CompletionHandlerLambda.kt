/*
 * Completion callback that ignores the throwable, runs onCancel, and then sets the presenter's
 * pendingCancel to null.
 */
package co.gartelor.internal

internal class CompletionHandlerLambda(
    private val onCancel: () -> Unit,
    private val presenter: InAppScreenPresenter,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        onCancel.invoke()
        presenter.pendingCancel = null
    }
}
