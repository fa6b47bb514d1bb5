/*
 * Displays one section-description row: the item view must itself be a UCSectionDescription,
 * styled once with the theme here, then rebound with each new model on reuse.
 */
package com.usercentrics.sdk.ui.secondLayer.component.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.usercentrics.sdk.ui.components.UCSectionDescription
import com.usercentrics.sdk.ui.components.cards.UCSectionDescriptionPM
import com.usercentrics.sdk.ui.theme.UCThemeData

internal class UCSectionDescriptionViewHolder(
    theme: UCThemeData,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    /**
     * The cast throws ClassCastException if the adapter builds this holder around any other view.
     */
    private val description: UCSectionDescription = itemView as UCSectionDescription

    init {
        description.style(theme)
    }

    fun bind(model: UCSectionDescriptionPM) {
        description.bind(model)
    }
}
