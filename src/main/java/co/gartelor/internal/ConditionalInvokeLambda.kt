package co.gartelor.internal

/**
 * dismissed is read when the lambda runs, so a dismissal beforehand suppresses onSyncLink (the page's syncLink).
 */
internal fun InAppScreenDialog.startDisplay(): () -> Unit = {
    if (!dismissing) {
        onSyncLink()
    }
}
