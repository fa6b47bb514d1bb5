/*
 * Pairs a completion id with the completed task it refers to.
 */
package co.gartelor.sdk.api

public data class GartelorTaskCompletion(
    val id: String,
    val task: GartelorCompletedTask,
)
