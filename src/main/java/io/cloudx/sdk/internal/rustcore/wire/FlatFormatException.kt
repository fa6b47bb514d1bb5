/*
 * An IllegalStateException subtype that carries only a message string, adding no fields.
 */
package io.cloudx.sdk.internal.rustcore.wire

class FlatFormatException(msg: String) : IllegalStateException(msg)
