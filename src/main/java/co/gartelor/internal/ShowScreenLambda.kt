package co.gartelor.internal

import co.gartelor.sdk.api.GartelorScreen

/**
 * Each call to the returned lambda runs onScreenClosed for the captured screen.
 */
internal fun SdkCore.showScreenLambda(screen: GartelorScreen): suspend () -> Unit = {
    onScreenClosed(screen)
}
