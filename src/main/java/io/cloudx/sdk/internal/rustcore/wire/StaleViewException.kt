package io.cloudx.sdk.internal.rustcore.wire

/** A view read after its batch was reloaded. */
class StaleViewException : IllegalStateException("stale view")
