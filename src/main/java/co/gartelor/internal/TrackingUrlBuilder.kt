package co.gartelor.internal

import java.net.URLEncoder
import java.util.UUID

/**
 * Shared URL builder — pure, no Android deps.
 *
 * Query parameter construction for tracking URLs:
 * merging [SdkFeature]-specific parameters with the authoritative
 * `click_id` and `account_id` values.
 *
 * Param assembly order:
 * 1. Caller's original params (minus excluded keys)
 * 2. `click_id`
 * 3. `account_id` (if supplied)
 * 4. Feature-specific params ([AttributedFeature] → `sub2` + its attribution params)
 */
internal object TrackingUrlBuilder {

    /**
     * Build a tracking URL with feature-specific parameters merged in.
     * Strips any caller-supplied keys that the SDK controls so they cannot
     * slip through alongside the [SdkFeature] projection. The SDK's own
     * authoritative params are then appended in fixed order.
     */
    fun buildTrackingUrl(
        url: String,
        clickId: UUID,
        feature: SdkFeature,
        accountId: String?
    ): String {
        // Keys the SDK appends itself are dropped from the caller's query, so each appears exactly
        // once in the result.
        val excludeKeys: MutableSet<String> = mutableSetOf("click_id", "account_id")
        if (feature is AttributedFeature) {
            excludeKeys.add("sub2")
            excludeKeys.addAll(AttributionParams.legacyKeys as List<String>)
        }
        // Split off the fragment before looking for '?', since a '?' inside the fragment belongs
        // to the fragment. Example: "/p?a=1&click_id=old#f" becomes "/p?a=1&click_id=<id>#f".
        val hashIndex = url.indexOf('#')
        val fragment = if (hashIndex >= 0) url.substring(hashIndex) else ""
        val withoutFragment = if (hashIndex >= 0) url.substring(0, hashIndex) else url
        val qIndex = withoutFragment.indexOf('?')
        val base = if (qIndex >= 0) withoutFragment.substring(0, qIndex) else withoutFragment
        val existingQuery = if (qIndex >= 0) withoutFragment.substring(qIndex + 1) else ""
        val existingParams: MutableList<String> = if (existingQuery.isNotEmpty()) {
            existingQuery.split("&")
                .filter { param -> !excludeKeys.contains(param.substringBefore('=')) }
                .toMutableList()
        } else {
            mutableListOf()
        }
        existingParams.add("click_id=$clickId")
        if (accountId != null) {
            // URLEncoder writes spaces as '+'; a literal '+' is already "%2B", so the replace only
            // turns spaces into "%20".
            existingParams.add("account_id=${URLEncoder.encode(accountId, "UTF-8").replace("+", "%20")}")
        }
        if (feature is AttributedFeature) {
            existingParams.add("sub2=${URLEncoder.encode(feature.sub2.value, "UTF-8").replace("+", "%20")}")
            for ((k, v) in feature.attributionParams) {
                existingParams.add("$k=${URLEncoder.encode(v, "UTF-8").replace("+", "%20")}")
            }
        }
        // A '?' is always added, even when no caller params survive.
        return "$base?${existingParams.joinToString("&")}$fragment"
    }
}
