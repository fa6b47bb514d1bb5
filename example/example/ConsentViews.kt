/*
 * Builds the consent-or-pay first layer from a view model whose callbacks print each action, and
 * an exempt-action card bound to a presentation model that prints its toggle. Both are shown in
 * the player's Activity, with the first layer taking the height the card leaves. The run prints
 * the texts each view shows, clicks every clickable text view of the first layer, and picks the
 * second entry of the language menu. It then clicks the card's button twice. The private helpers
 * walk the view tree to find these views.
 */
package example

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.unity3d.player.UnityPlayer
import com.usercentrics.sdk.models.settings.PredefinedUIAriaLabels
import com.usercentrics.sdk.models.settings.PredefinedUILanguage
import com.usercentrics.sdk.models.settings.PredefinedUILanguageSettings
import com.usercentrics.sdk.models.settings.PredefinedUILink
import com.usercentrics.sdk.models.settings.PredefinedUILinkType
import com.usercentrics.sdk.ui.components.UCButton
import com.usercentrics.sdk.ui.components.UCButtonSettings
import com.usercentrics.sdk.ui.components.UCButtonType
import com.usercentrics.sdk.ui.components.UCExemptAction
import com.usercentrics.sdk.ui.components.cards.UCExemptActionPM
import com.usercentrics.sdk.ui.firstLayer.UCConsentOrPayCardText
import com.usercentrics.sdk.ui.firstLayer.UCConsentOrPayFirstLayerView
import com.usercentrics.sdk.ui.firstLayer.UCFirstLayerViewModel
import com.usercentrics.sdk.ui.theme.UCThemeData
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** The consent SDK's views in the host Activity: the consent-or-pay first layer and the exempt-action card. */
fun consentViews() {
    println("== consent SDK: first layer and exempt-action card")
    val activity = UnityPlayer.currentActivity
    val theme = UCThemeData()
    val english = PredefinedUILanguage("en", "English")
    val viewModel = UCFirstLayerViewModel(
        title = "Your privacy choices",
        message = "We and our partners use data to show ads. Subscribe to play without ads, or accept.",
        buttons = listOf(listOf(UCButtonSettings("Subscribe", UCButtonType.SUBSCRIBE), UCButtonSettings("Accept all", UCButtonType.ACCEPT_ALL))),
        subscribeCardText = UCConsentOrPayCardText("Play ad-free", "No personalised ads, no tracking.", "2.99 / month"),
        acceptCardText = UCConsentOrPayCardText("Play for free", "With personalised ads."),
        legalLinks = listOf(
            PredefinedUILink("Log in", "https://example.org/login", PredefinedUILinkType.SUBSCRIBER_LOGIN),
            PredefinedUILink("Privacy policy", "https://example.org/privacy", PredefinedUILinkType.URL),
        ),
        language = PredefinedUILanguageSettings(listOf(english, PredefinedUILanguage("de", "Deutsch")), english),
        ariaLabels = PredefinedUIAriaLabels(languageSelector = "Language"),
        poweredByLabel = "Powered by the consent SDK",
        readMoreLabel = "Read more",
        closeLink = "Continue without accepting",
        onButtonClick = { println("first layer: button $it") },
        onSelectLanguage = { println("first layer: language $it") },
        onLinkClick = { println("first layer: link ${it.label} -> ${it.url}") },
        onClose = { println("first layer: close") },
    )
    // The same theme object styles both the first layer and the card.
    val firstLayer = UCConsentOrPayFirstLayerView(activity, theme, 12f, viewModel)
    val exemptAction = UCExemptAction(activity).apply {
        style(theme)
        bind(UCExemptActionPM("Sale of personal data", "Opt out of the sale of your data to partners.", false) {
            println("exempt action: onToggleAll(optedOut=$it)")
        })
    }
    activity.setContentView(LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 gives the first layer all the height left after the card is
        // measured.
        addView(firstLayer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(exemptAction)
    })
    // Lets layout and posted work run before the texts are read.
    idle()
    println("shown: " + textsOf(firstLayer).joinToString(" | "))
    println("shown: " + textsOf(exemptAction).joinToString(" | "))

    // The clicks a user would make, each handed on to the view model.
    textsOf(firstLayer, clickable = true).forEach { view ->
        println("click '${(view as TextView).text}'")
        view.performClick()
    }
    // single() throws unless exactly one view carries the content description Language, the aria
    // label set in the view model.
    firstLayer.findViewsWithContentDescription("Language").single().performClick()
    // Robolectric keeps the latest popup menu; its click listener is invoked directly with the
    // second item instead of tapping the menu.
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
    // single() throws unless the card holds exactly one UCButton; its label is printed before each
    // of the two clicks, so the answers can be told apart.
    repeat(2) { exemptAction.allViews().filterIsInstance<UCButton>().single().also { println("click '${it.text}'") }.performClick() }
    idle()
}

/**
 * findViewsWithText with the content-description flag fills the list with matching views from this
 * view and its descendants; the list stays empty when none match.
 */
private fun View.findViewsWithContentDescription(description: String): List<View> =
    ArrayList<View>().also { findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

/**
 * Depth-first with the parent before its children, this view included; a view that is not a
 * ViewGroup yields only itself.
 */
private fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/**
 * With clickable set, answers the TextView objects that have click listeners; otherwise it answers
 * the non-empty texts of all TextViews. The two branches differ in element type, hence List<Any>.
 */
private fun textsOf(root: View, clickable: Boolean = false): List<Any> =
    root.allViews().filterIsInstance<TextView>().filter { !clickable || it.hasOnClickListeners() }.let { views ->
        if (clickable) views else views.map { it.text }.filter { it.isNotEmpty() }
    }
