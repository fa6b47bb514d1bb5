package co.gartelor.internal

/**
 * dismissed is read when the lambda runs, so a dismissal beforehand suppresses onShow.
 */
internal fun InAppScreenDisplay.startDisplay(): () -> Unit = {
    if (!dismissed) {
        onShow()
    }
}
