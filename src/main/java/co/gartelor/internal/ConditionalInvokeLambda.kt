package co.gartelor.internal

/**
 * dismissed is read when the lambda runs, so a dismissal beforehand suppresses onShow.
 */
internal fun InAppScreenDialog.startDisplay(): () -> Unit = {
    if (!dismissing) {
        onShow()
    }
}
