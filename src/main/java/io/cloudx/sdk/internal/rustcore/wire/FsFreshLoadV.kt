/*
 * Wraps one Long as a distinct inline type with no allocation.
 */
package io.cloudx.sdk.internal.rustcore.wire

import kotlin.jvm.JvmInline

@JvmInline
value class FsFreshLoadV(val p: Long)
