package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.rustcore.wire.Area
import io.cloudx.sdk.internal.rustcore.wire.Mode

/**
 * Encoding of [Area] modes into the core's switches word; an area missing from the map is on.
 */
internal object EngineAreaModes {

    val ALL_ON: Int = encode(emptyMap())

    /**
     * Each area's mode ordinal is ORed in at that area's bit offset.
     */
    fun encode(modes: Map<Area, Mode>): Int = Area.values().fold(0) { acc, area ->
        acc or ((modes[area] ?: Mode.On).ordinal shl shift(area))
    }

    /**
     * Telemetry owns bits 4 to 7 and every other area owns two bits; an ordinal above 3 would
     * spill into the next area.
     */
    private fun shift(area: Area): Int = when (area) {
        Area.Auction -> 0
        Area.Cache -> 2
        Area.Telemetry -> 4
        Area.Consent -> 8
        Area.Policy -> 10
        Area.Native -> 12
        Area.Orchestrator -> 14
        Area.AdView -> 16
    }
}
