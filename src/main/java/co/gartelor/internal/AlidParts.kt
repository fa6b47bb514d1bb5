package co.gartelor.internal

/** The layout fields an ALID carries besides its random and keyed parts. */
internal data class AlidParts(
    @JvmField val schema: Int,
    @JvmField val platform: Int,
    @JvmField val integration: Int,
    @JvmField val timezoneBucket: Int,
    @JvmField val language: Int,
)
