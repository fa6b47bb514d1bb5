/*
 * Builds the first layer's pieces into a vertical column: each add function creates its views from
 * the view model and theme, appends them at the column's end and routes clicks to the view model's
 * callbacks. Text pieces go through addPadded, which indents them by the inner padding on both
 * sides, while the header image and close button are added without that indent. A piece with
 * nothing to show, such as a missing header image, no links left after filtering or a blank
 * powered-by label, adds no view.
 */
package com.usercentrics.sdk.ui.firstLayer.component

import android.content.Context
import android.graphics.Outline
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.usercentrics.sdk.models.settings.PredefinedUILink
import com.usercentrics.sdk.models.settings.PredefinedUILinkType
import com.usercentrics.sdk.ui.R
import com.usercentrics.sdk.ui.accessibility.accessibleTouchTarget
import com.usercentrics.sdk.ui.components.UCImageView
import com.usercentrics.sdk.ui.components.UCTextView
import com.usercentrics.sdk.ui.components.drawable.ThemedDrawable
import com.usercentrics.sdk.ui.extensions.setLocalizedContentDescription
import com.usercentrics.sdk.ui.firstLayer.UCFirstLayerViewModel
import com.usercentrics.sdk.ui.theme.UCThemeData

// The pieces of the first layer, each added to the given column in the order the layer calls them.

private const val COLLAPSED_MESSAGE_LINES = 4

private fun LinearLayoutCompat.innerPadding(): Int =
    resources.getDimensionPixelOffset(R.dimen.ucFirstLayerInnerPadding)

/**
 * The view spans the column less the inner padding at start and end; topMargin is the gap above
 * it, zero by default.
 */
private fun LinearLayoutCompat.addPadded(view: View, topMargin: Int = 0, gravity: Int = Gravity.NO_GRAVITY) {
    addView(view, LinearLayoutCompat.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also {
        it.marginStart = innerPadding()
        it.marginEnd = innerPadding()
        it.topMargin = topMargin
        it.gravity = gravity
    })
}

/**
 * The header image fills the width; its corners follow the banner's.
 */
internal fun addHeaderImage(target: LinearLayoutCompat, cornerRadius: Float, viewModel: UCFirstLayerViewModel) {
    // Without an image the function returns before touching the column.
    val image = viewModel.headerImage ?: return
    target.addView(UCImageView(target.context).apply {
        setImageDrawable(image)
        // At full width, adjustViewBounds lets the height follow the image's aspect ratio;
        // CENTER_CROP covers the bounds and crops what overflows.
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.CENTER_CROP
        // The outline is taken from the view's size when it is asked for, so it follows layout;
        // setRoundRect rounds all four corners, the bottom ones too.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        clipToOutline = true
    }, LinearLayoutCompat.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
}

/**
 * The close link ("continue without accepting") sits at the end of its row.
 */
internal fun addContinueWithoutAccepting(target: LinearLayoutCompat, theme: UCThemeData, viewModel: UCFirstLayerViewModel) {
    val link = UCTextView(target.context).apply {
        text = viewModel.closeLink
        styleBody(theme)
        setTextColor(theme.colorPalette.link)
        // OR adds the underline to the paint's existing flags instead of replacing them.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        accessibleTouchTarget()
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
        // Shares onClose with the close button, so both end in the same callback.
        setOnClickListener { viewModel.onClose() }
    }
    target.addPadded(link)
}

internal fun addCloseButton(target: LinearLayoutCompat, theme: UCThemeData, viewModel: UCFirstLayerViewModel) {
    // The button is a square of the header bar item size; the padding inside it leaves the icon
    // smaller than the touch area.
    val size = target.resources.getDimensionPixelSize(R.dimen.ucHeaderBarItemSize)
    val padding = target.resources.getDimensionPixelSize(R.dimen.ucHeaderBarItemPadding)
    target.addView(UCImageView(target.context).apply {
        setPadding(padding, padding, padding, padding)
        setImageDrawable(ThemedDrawable.getCloseIcon(context)?.also { ThemedDrawable.styleIcon(it, theme) })
        setLocalizedContentDescription(viewModel.ariaLabels.closeButton)
        accessibleTouchTarget()
        setOnClickListener { viewModel.onClose() }
    }, LinearLayoutCompat.LayoutParams(size, size).also { it.gravity = Gravity.END })
}

/**
 * The title row: the title takes the room the optional right-side icon leaves.
 */
internal fun addTitle(
    target: LinearLayoutCompat,
    theme: UCThemeData,
    title: String,
    extraTopPadding: Int,
    rightSideIcon: View?,
) {
    val row = LinearLayoutCompat(target.context).apply {
        orientation = LinearLayoutCompat.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, extraTopPadding, 0, 0)
    }
    row.addView(UCTextView(target.context).apply {
        text = title
        styleTitle(theme)
        gravity = Gravity.START
    }, LinearLayoutCompat.LayoutParams(0, WRAP_CONTENT, 1f))
    rightSideIcon?.let { row.addView(it) }
    // The column's top margin outside and extraTopPadding inside the row both add space above the
    // title.
    target.addPadded(row, topMargin = target.innerPadding())
}

/**
 * The message shows its first lines; the read-more link unfolds the rest and goes away.
 */
internal fun addMessageAndReadMoreButton(
    target: LinearLayoutCompat,
    theme: UCThemeData,
    viewModel: UCFirstLayerViewModel,
    elementSpacing: Int,
) {
    val message = UCTextView(target.context).apply {
        text = viewModel.message
        styleBody(theme)
        gravity = Gravity.START
    }
    target.addPadded(message, topMargin = elementSpacing)
    // With no read-more label the message keeps no line limit and nothing more is added.
    val readMore = viewModel.readMoreLabel ?: return
    message.maxLines = COLLAPSED_MESSAGE_LINES
    val readMoreView = UCTextView(target.context).apply {
        text = readMore
        styleBody(theme, true)
        setTextColor(theme.colorPalette.link)
        gravity = Gravity.START
    }
    // Lifting the limit to Int.MAX_VALUE shows every line; GONE also frees the link's space, so
    // the unfold happens only once.
    readMoreView.setOnClickListener {
        message.maxLines = Int.MAX_VALUE
        readMoreView.visibility = View.GONE
    }
    target.addPadded(readMoreView)
}

/**
 * One row of the legal links, less the kinds that the layer shows elsewhere.
 */
internal fun addLinks(
    target: LinearLayoutCompat,
    theme: UCThemeData,
    viewModel: UCFirstLayerViewModel,
    overflowLinkTypes: Set<PredefinedUILinkType>,
) {
    // A null link list counts as empty; e.g. links of types A, B, C with B in overflowLinkTypes
    // leave A then C, in their order.
    val links = viewModel.legalLinks.orEmpty().filter { it.linkType !in overflowLinkTypes }
    if (links.isEmpty()) return
    val row = LinearLayoutCompat(target.context).apply {
        orientation = LinearLayoutCompat.HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    links.forEach { link ->
        row.addView(buildLegalLinkRow(target.context, link, theme, viewModel), LinearLayoutCompat.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }
    target.addPadded(row, topMargin = target.innerPadding())
}

/**
 * Builds one underlined, padded link text centered in its bounds; a click passes this link to
 * onLinkClick.
 */
internal fun buildLegalLinkRow(
    context: Context,
    link: PredefinedUILink,
    theme: UCThemeData,
    viewModel: UCFirstLayerViewModel,
): View = UCTextView(context).apply {
    text = link.label
    styleBody(theme)
    setTextColor(theme.colorPalette.link)
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    val padding = resources.getDimensionPixelOffset(R.dimen.ucHeaderBarItemPadding)
    setPadding(padding, padding, padding, padding)
    accessibleTouchTarget()
    gravity = Gravity.CENTER
    setOnClickListener { viewModel.onLinkClick(link) }
}

/**
 * "Powered by" under the footer separator, shown only with a label.
 */
internal fun addPoweredBy(target: LinearLayoutCompat, theme: UCThemeData, viewModel: UCFirstLayerViewModel) {
    // takeIf turns a blank label such as "  " into null, so blank and null both skip the view.
    val label = viewModel.poweredByLabel?.takeIf { it.isNotBlank() } ?: return
    target.addPadded(UCTextView(target.context).apply {
        text = label
        styleBody(theme)
        // Must follow styleBody, which would otherwise set the size back to 14sp.
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f)
        gravity = Gravity.CENTER
        val margin = resources.getDimensionPixelOffset(R.dimen.ucFirstLayerPoweredByVerticalMargin)
        // The margin is applied as bottom padding, so it adds space inside the view below the
        // text.
        setPadding(0, 0, 0, margin)
    })
}
