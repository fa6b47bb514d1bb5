package co.gartelor.bridge.internal

import android.content.Context
import co.gartelor.sdk.api.Gartelor

/**
 * Any exception thrown by Gartelor.engage propagates to the caller uncaught.
 */
internal suspend fun engage(context: Context) {
    Gartelor.engage(context)
}
