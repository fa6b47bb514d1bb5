package io.cloudx.sdk.internal.ads

import android.os.Bundle

/** A copy of an adapter's extras, so the adapter may reuse its bundle; null stays null. */
internal fun Bundle?.copyExtraInfo(): Bundle? = this?.let(::Bundle)

/** The load's extras with an event's own extras over them; either may be missing. */
internal fun mergeEventExtraInfo(loadExtraInfo: Bundle?, eventExtraInfo: Bundle?): Bundle? = when {
    loadExtraInfo == null -> eventExtraInfo
    eventExtraInfo == null -> loadExtraInfo
    else -> Bundle(loadExtraInfo).apply { putAll(eventExtraInfo) }
}
