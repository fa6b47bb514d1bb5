/*
 * Carries one message batch split by kind (notifications, reward grants, progress snapshots, task
 * completions, balance changes), with a next string, the dropped messages and unsupported currency
 * strings; being a data class, it compares by value.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorTaskCompletion

internal data class MessagesBatch(val notifications: List<GartelorNotification>, val grants: List<GartelorInGameRewardGrant>, val snapshots: List<GartelorProgress>, val taskCompletions: List<GartelorTaskCompletion>, val balanceChanges: List<GartelorBalanceChange>, val next: String, val skipped: List<DroppedMessage>, val unsupportedCurrencies: Set<String>)
