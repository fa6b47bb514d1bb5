/*
 * Converts a nullable tab name into a SecondLayerTab, or null.
 */
package com.usercentrics.sdk.unity

import com.usercentrics.sdk.models.settings.SecondLayerTab

internal fun String?.toSecondLayerTab(): SecondLayerTab? {
    return when {
        this == null -> null
        else ->
            runCatching {
                // valueOf is case-sensitive and throws on unknown names; runCatching turns that
                // into null.
                SecondLayerTab.valueOf(this)
            }.getOrNull()
    }
}
