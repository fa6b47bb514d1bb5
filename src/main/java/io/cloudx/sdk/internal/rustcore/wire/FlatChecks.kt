package io.cloudx.sdk.internal.rustcore.wire

/**
 * Turns on the checks of the flat format: batch and record bounds, enum ranges, stale views and
 * re-entry from an event write lambda. A failed check throws, which disables the core.
 */
const val FLAT_CHECKS: Boolean = true
