/*
 * Converts wire reward points to the public type. The USD amount's currency code is forced to USD,
 * and a player currency outside the supported list is replaced by that USD amount. Each replaced
 * code is recorded in reportedUnknownCurrencies, an insertion-ordered set that ignores duplicates
 * and only grows.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorRewardPoints

internal class RewardPointsNormalizer {
    val reportedUnknownCurrencies = LinkedHashSet<String>()

    fun normalizeRewardPoints(reward: RewardPointsWire): GartelorRewardPoints {
        val points = GartelorRewardPoints(reward.coins, reward.inPlayerCurrency, reward.inUsd)
        val normalizedRewardInUsd = points.inUsd.copy(currency = "USD")
        val normalized =
            points.copy(
                inPlayerCurrency =
                    if (points.inPlayerCurrency.currency in SupportedCurrencies.CURRENCY_CODES) {
                        points.inPlayerCurrency
                    } else {
                        normalizedRewardInUsd
                    },
                inUsd = normalizedRewardInUsd,
            )

        // This compares currency codes, not amounts. If a player currency XYZ is unsupported, it
        // becomes USD, the codes differ, and XYZ is recorded. If the player currency is "USD" but
        // missing from the list, it is replaced with the same code, so nothing is recorded.
        if (normalized.inPlayerCurrency.currency != reward.inPlayerCurrency.currency) {
            reportedUnknownCurrencies += reward.inPlayerCurrency.currency
        }

        return normalized
    }
}
