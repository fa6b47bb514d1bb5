/*
 * Gives one Long its own type so it cannot be passed where another wrapper is expected.
 */
package io.cloudx.sdk.internal.rustcore.wire

@JvmInline
value class OrchCreateMediatorV(val p: Long)
