/*
 * Progress update payload, where hasProgress is true exactly when progress is non-null.
 */
package co.gartelor.bridge.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeProgressUpdatedResponse(
    val hasProgress: Boolean,
    val progress: BridgeProgressResponse? = null
)
