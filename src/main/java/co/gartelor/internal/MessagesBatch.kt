package co.gartelor.internal

import java.util.ArrayList

/**
 * Payloads are split into per-kind lists; unsupportedCurrencies, being a Set, holds no duplicates.
 */
data class MessagesBatch(val notifications: ArrayList<InAppPayload>, val grants: ArrayList<InAppPayload>, val snapshots: ArrayList<InAppPayload>, val taskCompletions: ArrayList<InAppPayload>, val balanceChanges: ArrayList<InAppPayload>, val next: String, val skipped: ArrayList<InAppPayload>, val unsupportedCurrencies: Set<String>)
