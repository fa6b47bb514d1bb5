/*
 * Builds the consent-or-pay first-layer banner as a vertical layout: a scrolling area holds the
 * header image, close control, title, subscribe and accept cards, description and links, and a
 * fixed footer sits below it. All child views are created once in init from the view model. Later
 * taps reach the view model through callbacks captured by child views, such as button clicks and
 * language selection. After each layout pass, onLayout decides whether the footer separator shows,
 * based on whether the scrolled content overflows.
 */
package com.usercentrics.sdk.ui.firstLayer

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import com.usercentrics.sdk.models.settings.PredefinedUILinkType
import com.usercentrics.sdk.ui.R
import com.usercentrics.sdk.ui.accessibility.accessibleTouchTarget
import com.usercentrics.sdk.ui.accessibility.applyFocusRingForeground
import com.usercentrics.sdk.ui.components.UCButtonType
import com.usercentrics.sdk.ui.components.UCImageView
import com.usercentrics.sdk.ui.components.drawable.ThemedDrawable
import com.usercentrics.sdk.ui.extensions.setLocalizedContentDescription
import com.usercentrics.sdk.ui.firstLayer.component.addCloseButton
import com.usercentrics.sdk.ui.firstLayer.component.addContinueWithoutAccepting
import com.usercentrics.sdk.ui.firstLayer.component.addHeaderImage
import com.usercentrics.sdk.ui.firstLayer.component.addLinks
import com.usercentrics.sdk.ui.firstLayer.component.addMessageAndReadMoreButton
import com.usercentrics.sdk.ui.firstLayer.component.addPoweredBy
import com.usercentrics.sdk.ui.firstLayer.component.addTitle
import com.usercentrics.sdk.ui.popup.LanguagePopup
import com.usercentrics.sdk.ui.theme.UCThemeData

/**
 * The constructor parameters are not stored as fields; after init, only lambdas held by child
 * views keep references to the theme and view model.
 */
internal class UCConsentOrPayFirstLayerView(
    context: Context,
    theme: UCThemeData,
    cornerRadius: Float,
    viewModel: UCFirstLayerViewModel,
) : LinearLayoutCompat(context) {

    private val scrollView: NestedScrollView by lazy {
        NestedScrollView(context).apply {
            id = R.id.ucBannerFirstLayerScrollContainer
            orientation = VERTICAL
            // Fill-viewport stretches the inner container to the viewport height when its content
            // is shorter.
            isFillViewport = true
        }
    }
    private val scrollableContainer: LinearLayoutCompat by lazy {
        LinearLayoutCompat(context).apply { orientation = VERTICAL }
    }
    /**
     * Assigned in init once the footer is built, and created hidden; only onLayout changes its
     * visibility.
     */
    private val footerSeparator: View

    init {
        // Taking the direction from the configuration makes start and end placement in children
        // follow the current locale.
        layoutDirection = resources.configuration.layoutDirection
        orientation = VERTICAL

        // The weight lets the scroll view take or give up height, so the footer views added after
        // it keep their place below the scrolling area.
        addView(scrollView, LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f))
        // NestedScrollView is a FrameLayout, so its only child needs FrameLayout parameters.
        scrollView.addView(scrollableContainer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Header Image & Close View Order
        if (viewModel.isCloseAfterHeaderImage()) {
            // When the view model asks for it, the close control comes after the image; otherwise
            // the close control sits above the image.
            addHeaderImage(scrollableContainer, cornerRadius, viewModel)
            addCloseViewIfNeeded(theme, viewModel)
        } else {
            addCloseViewIfNeeded(theme, viewModel)
            addHeaderImage(scrollableContainer, cornerRadius, viewModel)
        }

        val elementSpacing = resources.getDimensionPixelOffset(R.dimen.ucConsentOrPayElementSpacing)
        // This is null when there is no language data or the theme hides the switcher; in that
        // case the title gets no right-side icon.
        val languageIcon = buildLanguageIcon(theme, viewModel)
        addTitle(
            target = scrollableContainer,
            theme = theme,
            title = viewModel.title,
            extraTopPadding = 0,
            rightSideIcon = languageIcon
        )

        // Consent or Pay Cards
        val buttons = viewModel.buttons.flatten()
        // The buttons are flattened from their rows, and the first SUBSCRIBE and the first
        // ACCEPT_ALL button each feed one card, with subscribe always above accept. A type with no
        // button yields no card.
        addConsentOrPayCard(
            container = scrollableContainer,
            theme = theme,
            viewModel = viewModel,
            cardText = viewModel.subscribeCardText,
            button = buttons.firstOrNull { it.type == UCButtonType.SUBSCRIBE }
        )
        addConsentOrPayCard(
            container = scrollableContainer,
            theme = theme,
            viewModel = viewModel,
            cardText = viewModel.acceptCardText,
            button = buttons.firstOrNull { it.type == UCButtonType.ACCEPT_ALL }
        )

        // Description
        addMessageAndReadMoreButton(
            scrollableContainer,
            theme,
            viewModel,
            elementSpacing
        )

        // Links
        addLinks(
            target = scrollableContainer,
            theme = theme,
            viewModel = viewModel,
            overflowLinkTypes = setOf(PredefinedUILinkType.SUBSCRIBER_LOGIN)
        )

        // Footer
        footerSeparator = addSeparator(this@UCConsentOrPayFirstLayerView, theme)
        // The footer pieces are added to this outer layout rather than to the scrollable
        // container, so they never scroll away.
        addPoweredBySpacing(viewModel)
        addPoweredBy(this@UCConsentOrPayFirstLayerView, theme, viewModel)

        if (resources.configuration.layoutDirection == LAYOUT_DIRECTION_RTL) {
            // This runs once, after the whole tree exists, so any view added later is not
            // converted.
            resolveRelativeGravityRecursively(this)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // The separator shows only when the content is taller than the viewport. For example, a
        // viewport of 600 px and content of 800 px makes it visible, while content of 500 px hides
        // it.
        footerSeparator.isVisible = scrollView.height < scrollableContainer.height
    }

    private fun addCloseViewIfNeeded(
        theme: UCThemeData,
        viewModel: UCFirstLayerViewModel,
    ) {
        // A close link takes precedence over the close icon; if neither is set, nothing is added.
        if (viewModel.closeLink != null) {
            addContinueWithoutAccepting(scrollableContainer, theme, viewModel)
        } else if (viewModel.closeIcon) {
            addCloseButton(scrollableContainer, theme, viewModel)
        }
    }

    private fun buildLanguageIcon(theme: UCThemeData, viewModel: UCFirstLayerViewModel): View? {
        val language = viewModel.language ?: return null
        if (theme.hideLanguageSwitcher) return null

        // The icon is square, with equal padding on every side.
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.ucHeaderBarItemSize)
        val iconPadding = context.resources.getDimensionPixelSize(R.dimen.ucHeaderBarItemPadding)
        return UCImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
            setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            // If no language drawable is available, no image is set and styling is skipped.
            setImageDrawable(ThemedDrawable.getLanguageIcon(context)?.also { drawable ->
                ThemedDrawable.styleIcon(drawable, theme)
            })
            setLocalizedContentDescription(viewModel.ariaLabels.languageSelector)
            accessibleTouchTarget()
            setOnClickListener {
                // A new popup is built on each tap and anchored to the icon. It lists the
                // available languages with the current ISO code selected and passes the chosen
                // code to the view model.
                val languagePopup = LanguagePopup(context, theme)
                    .setLanguageSelectedListener { isoCode -> viewModel.onSelectLanguage(isoCode) }
                languagePopup.show(
                    anchor = this,
                    languages = language.available,
                    selectedLanguage = language.selected.isoCode
                )
            }
            // Posting defers the focus ring until the message queue runs, instead of applying it
            // during construction.
            post { applyFocusRingForeground() }
        }
    }
}
