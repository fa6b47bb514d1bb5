/*
 * Fixed, read-only set of ten ISO 4217 currency codes.
 */
package co.gartelor.internal;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SupportedCurrencies {
    public static final Set CURRENCY_CODES = SetsKt.setOf(new String[]{"USD", "EUR", "GBP", "CAD", "AUD", "PLN", "CHF",
            "KRW", "JPY", "SEK"});
}
