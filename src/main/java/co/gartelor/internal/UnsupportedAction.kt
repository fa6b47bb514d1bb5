package co.gartelor.internal

/**
 * Action whose [type] the SDK does not know how to handle.
 */
public data class UnsupportedAction(
    public val type: String,
) : Opaque()
