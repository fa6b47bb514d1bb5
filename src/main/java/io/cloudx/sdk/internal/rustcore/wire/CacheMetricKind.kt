/*
 * Names eight cache metric kinds, each carrying a string code that spells the constant's own name
 * exactly.
 */
package io.cloudx.sdk.internal.rustcore.wire

enum class CacheMetricKind(val code: String) { FillDeposited("FillDeposited"), FillAdopted("FillAdopted"), FillExpiredUncommitted("FillExpiredUncommitted"), PreloadStarted("PreloadStarted"), PreloadSkipped("PreloadSkipped"), PreloadCommitted("PreloadCommitted"), PreloadExpiredUnused("PreloadExpiredUnused"), PreloadDisabled("PreloadDisabled") }
