/*
 * Holds builders for the consent-or-pay first layer. The card builder makes a rounded card around
 * one button, with optional title, message and price text, and a centred subscriber-login link on
 * the subscribe card. Each card is appended to the container it is given, so the order of calls
 * sets the order on screen. The separator and powered-by spacer are added to the outer layout; the
 * separator starts hidden, and the caller decides when it shows. The gravity resolver walks the
 * view tree depth-first after construction.
 */
package com.usercentrics.sdk.ui.firstLayer

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.usercentrics.sdk.models.settings.PredefinedUILinkType
import com.usercentrics.sdk.ui.R
import com.usercentrics.sdk.ui.components.UCButton
import com.usercentrics.sdk.ui.components.UCButtonSettings
import com.usercentrics.sdk.ui.components.UCButtonType
import com.usercentrics.sdk.ui.components.UCTextView
import com.usercentrics.sdk.ui.extensions.dpToPx
import com.usercentrics.sdk.ui.firstLayer.component.buildLegalLinkRow
import com.usercentrics.sdk.ui.theme.UCThemeData

internal fun LinearLayoutCompat.addPoweredBySpacing(
    viewModel: UCFirstLayerViewModel,
) {
    // The spacer is added only for a non-null, non-blank label, so null or whitespace adds
    // nothing.
    if (viewModel.poweredByLabel?.isNotBlank() == true) {
        addView(
            View(context),
            LinearLayoutCompat.LayoutParams(
                MATCH_PARENT,
                resources.getDimensionPixelOffset(R.dimen.ucFirstLayerPoweredByVerticalMargin)
            )
        )
    }
}

/**
 * The separator is full width and 1 dp tall, and it is returned so the caller can control its
 * visibility.
 */
internal fun addSeparator(
    target: LinearLayoutCompat,
    theme: UCThemeData,
): View {
    return View(target.context).apply {
        visibility = View.GONE
        setBackgroundColor(theme.colorPalette.tabsBorderColor)
        target.addView(
            this,
            LinearLayoutCompat.LayoutParams(MATCH_PARENT, 1.dpToPx(target.context))
        )
    }
}

internal fun addConsentOrPayCard(
    container: LinearLayoutCompat,
    theme: UCThemeData,
    viewModel: UCFirstLayerViewModel,
    cardText: UCConsentOrPayCardText?,
    button: UCButtonSettings?,
) {
    // No card without a button
    if (button == null) return

    val padding = container.resources.getDimensionPixelOffset(R.dimen.ucFirstLayerInnerPadding)
    val elementSpacing = container.resources.getDimensionPixelOffset(R.dimen.ucConsentOrPayElementSpacing)
    // The inner padding is used both inside the card and as the card's side margins, and paragraph
    // gaps are half of it, so 16 px of padding gives 8 px gaps.
    val paragraphSpacing = padding / 2

    val cardContainer = LinearLayoutCompat(container.context).apply {
        orientation = LinearLayoutCompat.VERTICAL
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            // The card fill is a fixed colour and is not taken from the theme.
            setColor(Color.parseColor("#F2F2F2"))
            cornerRadius = 12f.dpToPx(context)
        }
    }
    // Title
    cardText?.title?.let { title ->
        UCTextView(container.context).apply {
            text = title
            styleTitle(theme)
            setPadding(0, 0, 0, paragraphSpacing)
        }.also { titleView -> cardContainer.addView(titleView) }
    }
    // Msg
    cardText?.message?.let { message ->
        UCTextView(container.context).apply {
            text = message
            styleBody(theme)
            setPadding(0, 0, 0, paragraphSpacing)
        }.also { msgView -> cardContainer.addView(msgView) }
    }
    // Price
    cardText?.price?.let { price ->
        UCTextView(container.context).apply {
            text = price
            styleBody(theme)
            // Only the price is centred horizontally; the title and message keep their styled
            // gravity.
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, paragraphSpacing)
        }.also { priceView -> cardContainer.addView(priceView) }
    }
    // Button
    UCButton(container.context).also {
        // A click forwards the button's type to the view model.
        it.setup(button) { viewModel.onButtonClick(button.type) }
        // The minimum height uses the theme value in dp, falling back to 48 dp when it is unset.
        it.minimumHeight = (theme.buttonHeightDp ?: 48).dpToPx(it.context)
        cardContainer.addView(it, LinearLayoutCompat.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    // Login
    if (button.type == UCButtonType.SUBSCRIBE) {
        // Only the subscribe card looks for a login link, and it takes the first legal link of the
        // SUBSCRIBER_LOGIN type; if there is none, nothing is added.
        viewModel.legalLinks
            ?.firstOrNull { it.linkType == PredefinedUILinkType.SUBSCRIBER_LOGIN }
            ?.let { loginLink ->
                val centered = FrameLayout(container.context).also {
                    val linkView = buildLegalLinkRow(
                        context = it.context,
                        link = loginLink,
                        theme = theme,
                        viewModel = viewModel
                    )
                    // The row is wrap-width inside a full-width frame, so horizontal-centre
                    // gravity places it in the middle of the card.
                    val linkLayoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                    it.addView(linkView, linkLayoutParams)
                }
                cardContainer.addView(
                    centered,
                    LinearLayoutCompat.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT
                    ).also { params -> params.topMargin = paragraphSpacing }
                )
            }
    }
    // Card
    container.addView(
        cardContainer,
        LinearLayoutCompat.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT
        ).also { params ->
            params.topMargin = elementSpacing
            // Start and end margins follow the layout direction, so both sides get the same inset
            // in LTR and RTL.
            params.marginStart = padding
            params.marginEnd = padding
        }
    )
}

// Turns relative (start/end) text gravity into absolute gravity for RTL layouts
internal fun resolveRelativeGravityRecursively(view: View) {
    if (view is TextView) {
        // Only gravity with the relative bit set is rewritten, meaning START or END. For example,
        // START becomes RIGHT under RTL, while a plain LEFT stays as it is.
        if (view.gravity and Gravity.RELATIVE_LAYOUT_DIRECTION != 0) {
            view.gravity = Gravity.getAbsoluteGravity(view.gravity, View.LAYOUT_DIRECTION_RTL)
        }
    }
    // Each ViewGroup's children are visited in index order, depth-first, so every TextView in the
    // subtree is reached.
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            resolveRelativeGravityRecursively(view.getChildAt(i))
        }
    }
}
