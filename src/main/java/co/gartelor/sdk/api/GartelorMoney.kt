package co.gartelor.sdk.api

import java.math.BigDecimal

/**
 * A monetary amount paired with the currency it is denominated in.
 */
data class GartelorMoney(val amount: BigDecimal, val currency: String)
