package co.gartelor.internal

import co.gartelor.sdk.api.GartelorInAppScreenResult

/** The result an in-app screen reports when it ends (the other outcome is [NeedsRecreate]). */
internal data class ResultEvent(val result: GartelorInAppScreenResult) : AppEventMarker
