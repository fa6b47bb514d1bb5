/*
 * Suspend function that ignores its CoroutineScope and calls owner.onScreenClosed for the stored
 * screen.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorScreen
import kotlinx.coroutines.CoroutineScope

internal class ScreenLoadLambda(
    private val owner: SdkCore,
    private val screen: GartelorScreen
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        owner.onScreenClosed(screen = screen)
    }
}
