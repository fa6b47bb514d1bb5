/*
 * Renders consent views in a Robolectric activity and checks their text and clicks. The first
 * layer is built from a view model whose callbacks record each click as text in clicks, so clicks
 * can be compared as a list. Recursive helpers collect every TextView in layout order and click
 * one by its text. The later tests cover the exempt-action card, the section description row, and
 * how withTab picks the second layer's tab.
 */
package com.usercentrics.sdk.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.usercentrics.sdk.models.settings.PredefinedUIAriaLabels
import com.usercentrics.sdk.models.settings.PredefinedUILanguage
import com.usercentrics.sdk.models.settings.PredefinedUILanguageSettings
import com.usercentrics.sdk.models.settings.PredefinedUILink
import com.usercentrics.sdk.models.settings.PredefinedUILinkType
import com.usercentrics.sdk.models.settings.SecondLayerTab
import com.usercentrics.sdk.models.settings.UCUISecondLayerSettings
import com.usercentrics.sdk.ui.banner.SecondLayerInitialState
import com.usercentrics.sdk.ui.banner.withTab
import com.usercentrics.sdk.ui.components.UCButton
import com.usercentrics.sdk.ui.components.UCButtonSettings
import com.usercentrics.sdk.ui.components.UCButtonType
import com.usercentrics.sdk.ui.components.UCExemptAction
import com.usercentrics.sdk.ui.components.UCSectionDescription
import com.usercentrics.sdk.ui.components.cards.UCExemptActionPM
import com.usercentrics.sdk.ui.components.cards.UCSectionDescriptionPM
import com.usercentrics.sdk.ui.firstLayer.UCConsentOrPayCardText
import com.usercentrics.sdk.ui.firstLayer.UCConsentOrPayFirstLayerView
import com.usercentrics.sdk.ui.firstLayer.UCFirstLayerViewModel
import com.usercentrics.sdk.ui.secondLayer.component.adapters.UCSectionDescriptionViewHolder
import com.usercentrics.sdk.ui.theme.UCThemeData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ConsentViewsTest {
    /**
     * A fresh test instance is built for each test, so each gets its own activity and empty click
     * list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val theme = UCThemeData()
    private val clicks = mutableListOf<String>()

    /**
     * All buttons go into a single row. Each callback adds "button", "language", "link" or "close"
     * with its argument, so the order of clicks can be asserted.
     */
    private fun viewModel(vararg buttons: UCButtonSettings) = UCFirstLayerViewModel(
        title = "Privacy",
        message = "We use data for ads.",
        buttons = listOf(buttons.toList()),
        subscribeCardText = UCConsentOrPayCardText("Ad-free", "No ads.", "2.99 / month"),
        acceptCardText = UCConsentOrPayCardText("Free", "With ads."),
        legalLinks = listOf(
            PredefinedUILink("Log in", null, PredefinedUILinkType.SUBSCRIBER_LOGIN),
            PredefinedUILink("Policy", null, PredefinedUILinkType.URL),
        ),
        language = PredefinedUILanguageSettings(listOf(PredefinedUILanguage("en", "English"), PredefinedUILanguage("de", "Deutsch")), PredefinedUILanguage("en", "English")),
        ariaLabels = PredefinedUIAriaLabels(languageSelector = "Language"),
        poweredByLabel = null,
        onButtonClick = { clicks += "button $it" },
        onSelectLanguage = { clicks += "language $it" },
        onLinkClick = { clicks += "link ${it.label}" },
        onClose = { clicks += "close" },
    )

    /**
     * Depth-first over children in index order, so the list follows the layout's order.
     */
    private fun View.textViews(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
        else -> emptyList()
    }

    private fun View.texts() = textViews().map { it.text.toString() }

    /**
     * single fails if no TextView, or more than one, has exactly that text.
     */
    private fun View.click(text: String) = textViews().single { it.text == text }.performClick()

    @Test
    fun firstLayerRendersItsCardsAndHandsClicksToTheViewModel() {
        val layer = UCConsentOrPayFirstLayerView(
            activity, theme, 0f,
            viewModel(UCButtonSettings("Subscribe", UCButtonType.SUBSCRIBE), UCButtonSettings("Accept all", UCButtonType.ACCEPT_ALL)),
        )
        activity.setContentView(layer)

        // Subscribe card (with its price and the login link), accept card, message, then the other links.
        assertEquals(
            listOf("Privacy", "Ad-free", "No ads.", "2.99 / month", "Subscribe", "Log in", "Free", "With ads.", "Accept all", "We use data for ads.", "Policy"),
            layer.texts(),
        )
        layer.click("Accept all")
        layer.click("Subscribe")
        layer.click("Log in")
        // The language selector has no text, so it is found by its content description, the
        // languageSelector aria label.
        val languages = ArrayList<View>().also { layer.findViewsWithText(it, "Language", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        languages.single().performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The current language, English, is item 0 and is shown checked; choosing item 1 reports
        // "de".
        assertTrue(popup.menu.getItem(0).isChecked)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals(listOf("button ACCEPT_ALL", "button SUBSCRIBE", "link Log in", "language de"), clicks)

        // A card whose button the settings lack isn't shown.
        val acceptOnly = UCConsentOrPayFirstLayerView(activity, theme, 0f, viewModel(UCButtonSettings("Accept all", UCButtonType.ACCEPT_ALL)))
        // Without a subscribe button, the subscribe card with its price and login link is left
        // out.
        assertEquals(listOf("Privacy", "Free", "With ads.", "Accept all", "We use data for ads.", "Policy"), acceptOnly.texts())
    }

    @Test
    fun exemptActionTogglesAndSectionDescriptionBinds() {
        val toggles = mutableListOf<Boolean>()
        val card = UCExemptAction(activity).apply {
            style(theme)
            // Starting opted out, the button offers "Opt in all". Each click flips the label and
            // passes the new opted-out value: false, then true.
            bind(UCExemptActionPM("Sale of data", "Opt out of the sale.", initialOptedOut = true) { toggles += it })
        }
        activity.setContentView(FrameLayout(activity).apply { addView(card) })
        val button = card.findViewById<UCButton>(R.id.ucExemptActionButton)
        assertEquals(listOf("Sale of data", "Opt out of the sale.", "Opt in all"), card.texts())
        button.performClick()
        assertEquals("Opt out all", button.text.toString())
        button.performClick()
        assertEquals(listOf(false, true), toggles)

        val row = UCSectionDescription(activity)
        // Binding through the view holder sets the row's text to the description.
        UCSectionDescriptionViewHolder(theme, row).bind(UCSectionDescriptionPM("About these services"))
        assertEquals("About these services", row.text.toString())
    }

    @Test
    fun withTabSetsTheTabIndexOnlyForAShownTab() {
        // PARTNERS is at index 0 and SERVICES at index 1 in this list.
        val layer = UCUISecondLayerSettings(listOf(SecondLayerTab.PARTNERS, SecondLayerTab.SERVICES))
        // On a null state, a shown tab gives a new state with that tab's index.
        assertEquals(SecondLayerInitialState(tabIndex = 1), null.withTab(layer, SecondLayerTab.SERVICES))
        // PARTNERS is not in this list, so the result has index 0 rather than keeping the 3 it
        // had.
        assertEquals(SecondLayerInitialState(tabIndex = 0), SecondLayerInitialState(3).withTab(UCUISecondLayerSettings(listOf(SecondLayerTab.SERVICES)), SecondLayerTab.PARTNERS))
        // A null state with no tab asked for stays null.
        assertNull(null.withTab(layer, null))
    }
}
