/*
 * Builds the callback for a closed screen. Dismissal is always reported, even for a null result.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import kotlinx.coroutines.launch

internal fun screenResultLambda(
    owner: SdkCore,
    screen: GartelorScreen,
): suspend (GartelorInAppScreenResult?) -> Unit {
    return { result ->
        if (result != null) {
            // This is launched, not awaited, so the report follows at once.
            owner.scope.launch(block = ScreenLoadLambda(owner, screen))
        }
        owner.onScreenDismissed(screen, result)
    }
}
