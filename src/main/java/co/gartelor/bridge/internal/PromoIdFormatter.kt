package co.gartelor.bridge.internal

/**
 * The string form of a promo state code, as Unity sends it and the tracked event carries it.
 */
internal object PromoIdFormatter {
    fun format(code: Int): String = code.toString()
}
