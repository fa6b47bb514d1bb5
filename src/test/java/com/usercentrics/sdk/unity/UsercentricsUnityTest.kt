/*
 * Drives the UsercentricsUnity bridge under Robolectric and checks both what its entries return
 * and what they send back to Unity. setUp installs a UnityPlayer listener that records each
 * handler name and payload, initializes the SDK with options() and then clears the record, so each
 * test starts from a ready SDK and an empty log. The helpers read those answers: consentsOf turns
 * a consents payload into templateId to status, sent filters the log by handler, and tcString asks
 * for TCF data and decodes the TC string it receives. tearDown disposes the three event
 * subscriptions so that a listener from one test cannot reach the next.
 */
package com.usercentrics.sdk.unity

import com.iabtcf.decoder.TCString
import com.unity3d.player.UnityPlayer
import com.usercentrics.gpp.core.errors.GppFieldError
import com.usercentrics.gpp.core.errors.GppUnsupportedSectionError
import com.usercentrics.sdk.UsercentricsEvent
import com.usercentrics.sdk.errors.NotReadyException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsercentricsUnityTest {
    /**
     * Every message the bridge sends, in arrival order, as handler method name to payload; tests
     * read it through sent or compare it whole.
     */
    private val messages = mutableListOf<Pair<String, String>>()

    /**
     * Init options JSON with settings id "s1" and two services, the essential "core" with metadata
     * and "ads" without; with tcf true a tcf2 block with cmpId 7, purposes 1 and 2, vendor 8 and
     * ad-tech provider 35 is appended inside "settings", and with tcf false the settings carry
     * only the ccpa part.
     */
    private fun options(tcf: Boolean = true) = """
        {"settingsId":"s1","settings":{"languagesAvailable":["en","de"],"ccpa":{"lspa":true},
         "services":[{"templateId":"core","dataProcessor":"Core","isEssential":true,"metadata":"{\"a\":1}"},
                     {"templateId":"ads","dataProcessor":"Ads"}]
         ${if (tcf) ""","tcf2":{"cmpId":7,"consentOrPay":{"title":"Pay"},
           "purposes":[{"id":1,"name":"P1"},{"id":2,"name":"P2","showLegitimateInterestToggle":true}],
           "vendors":[{"id":8,"name":"V8","purposes":[1],"legitimateInterestPurposes":[2]}],
           "adTechProviders":[{"id":35,"name":"A35"}]}""" else ""}}}
    """

    /**
     * jsonObject throws unless the root is an object, so a non-object answer fails the test here.
     */
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    /**
     * The !! calls make a missing consents array or field fail with a NullPointerException;
     * associate keeps the last entry if a templateId repeats.
     */
    private fun consentsOf(text: String): Map<String, Boolean> = json(text)["consents"]!!.jsonArray.associate {
        it.jsonObject["templateId"]!!.jsonPrimitive.content to it.jsonObject["status"]!!.jsonPrimitive.boolean
    }

    private fun sent(handler: String) = messages.filter { it.first == handler }.map { it.second }

    /**
     * getTCFData answers through a message rather than a return value, so the newest HandleTCFData
     * payload belongs to this call.
     */
    private fun tcString(): TCString {
        UsercentricsUnity.getTCFData()
        return TCString.decode(json(sent("HandleTCFData").last())["tcString"]!!.jsonPrimitive.content)
    }

    @Before
    fun setUp() {
        // Asserting inside the listener makes any send to a game object other than "Usercentrics"
        // fail the test that caused it.
        UnityPlayer.listener = UnityPlayer.MessageListener { gameObject, method, message ->
            assertEquals("Usercentrics", gameObject)
            messages += method to message
        }
        UsercentricsUnity.init(null, options())
        // Clearing after init leaves only the messages a test itself triggers.
        messages.clear()
    }

    @After
    fun tearDown() {
        // u5 also calls tearDown mid-test, to check that disposing stops events from reaching
        // Unity.
        UsercentricsUnity.disposeOnConsentUpdatedSubscription()
        UsercentricsUnity.disposeOnConsentMediationSubscription()
        UsercentricsUnity.disposeOnGppSectionChangeSubscription()
    }

    @Test
    fun u1InitAnswersSuccessOrError() {
        // Each call answers one handler in order: malformed JSON and an empty string both give the
        // null-or-empty error, options naming both a settingsId and a ruleSetId give an error
        // containing "not both", and only the valid options reach HandleInitSuccess.
        UsercentricsUnity.init(null, "{bad")
        UsercentricsUnity.init(null, "")
        UsercentricsUnity.init(null, """{"settingsId":"s1","ruleSetId":"r1"}""")
        UsercentricsUnity.init(null, options())
        assertEquals("You have passed an null or empty argument.", sent("HandleInitError")[0])
        assertEquals("You have passed an null or empty argument.", sent("HandleInitError")[1])
        assertTrue(sent("HandleInitError")[2].contains("not both"))
        // Right after init the essential "core" is granted and "ads" is not.
        assertEquals(mapOf("core" to true, "ads" to false), consentsOf(sent("HandleInitSuccess").single()))
    }

    @Test
    fun u2DecisionsChangeTheHeldConsents() {
        // Each decision replaces the held consents, which getConsents reads back; "core" stays
        // granted even after denyAll.
        UsercentricsUnity.acceptAllFirstLayerForGDPR()
        assertEquals(mapOf("core" to true, "ads" to true), consentsOf(UsercentricsUnity.getConsents()))
        UsercentricsUnity.denyAllFirstLayerForGDPR()
        assertEquals(mapOf("core" to true, "ads" to false), consentsOf(UsercentricsUnity.getConsents()))
        // saveDecisionsForGDPR returns the resulting consents directly instead of through a
        // handler.
        val saved = UsercentricsUnity.saveDecisionsForGDPR("""{"decisions":[{"serviceId":"ads","consent":true}]}""")
        assertEquals(mapOf("core" to true, "ads" to true), consentsOf(saved))
        // TCF decisions are checked through the decoded TC string: accepting sets purposes 1 and
        // 2, denying clears them, and the service consents then match the GDPR deny-all state.
        UsercentricsUnity.acceptAllFirstLayerForTCF()
        assertEquals(setOf(1, 2), tcString().purposesConsent.toSet())
        UsercentricsUnity.denyAllFirstLayerForTCF()
        assertTrue(tcString().purposesConsent.isEmpty)
        assertEquals(mapOf("core" to true, "ads" to false), consentsOf(UsercentricsUnity.getConsents()))
    }

    @Test
    fun u3DataComesFromSettingsAndConsents() {
        // Each value traces to options(): cmpId 7 and vendor 8 from tcf2, the "TCF" variant
        // because tcf2 is present, and provider 35 inside the additional consent string.
        UsercentricsUnity.acceptAllFirstLayerForTCF()
        val tcf = tcString()
        assertEquals(7, tcf.cmpId)
        assertEquals(setOf(8), tcf.vendorConsent.toSet())
        assertEquals("TCF", json(UsercentricsUnity.getCmpData())["activeVariant"]!!.jsonPrimitive.content)
        assertEquals("1YNY", json(UsercentricsUnity.getUSPData())["uspString"]!!.jsonPrimitive.content)
        // The GPP string's last section equals the USP string just read.
        assertTrue(UsercentricsUnity.getGPPString()!!.endsWith("~1YNY"))
        assertEquals(listOf(2, 6), json(UsercentricsUnity.getGPPData())["applicableSections"]!!.jsonArray.map { it.jsonPrimitive.content.toInt() })
        // The metadata string comes back as given in the service's "metadata" field; a service
        // without one yields "{}".
        assertEquals("{\"a\":1}", UsercentricsUnity.getDpsMetadata("core"))
        assertEquals("{}", UsercentricsUnity.getDpsMetadata("ads"))
        assertEquals("2~35~dv.", json(UsercentricsUnity.getAdditionalConsentModeData()!!)["acString"]!!.jsonPrimitive.content)
        // Only the length is fixed, since the id differs per session.
        assertEquals(32, UsercentricsUnity.getControllerId().length)
    }

    @Test
    fun u4SessionsAndAccountAnswerTheirHandlers() {
        // Kept so the session can be restored after it is cleared.
        val first = UsercentricsUnity.getControllerId()
        UsercentricsUnity.acceptAllFirstLayerForGDPR()
        // After clearing, the consents are back at the initial state although "ads" was just
        // accepted.
        UsercentricsUnity.clearUserSession()
        assertEquals(mapOf("core" to true, "ads" to false), consentsOf(sent("HandleClearSuccess").single()))
        // Restoring the saved id brings back the accepted consents and the same controller id.
        UsercentricsUnity.restoreUserSession(first)
        assertEquals(mapOf("core" to true, "ads" to true), consentsOf(sent("HandleRestoreSuccess").single()))
        assertEquals(first, UsercentricsUnity.getControllerId())
        // Each call from here should send exactly one message, and the list below checks them in
        // order: an unknown id fails the restore, a lapse before login fails while one after login
        // and subscription succeeds, and "fr", not in languagesAvailable, fails the language
        // change.
        UsercentricsUnity.restoreUserSession("nobody")
        UsercentricsUnity.notifySubscriptionLapsed()
        UsercentricsUnity.notifyLoginSuccess()
        UsercentricsUnity.notifySubscribeSuccess()
        UsercentricsUnity.notifySubscriptionLapsed()
        UsercentricsUnity.handleLoginClicked(null)
        UsercentricsUnity.handleSubscribeClicked("https://pay")
        UsercentricsUnity.changeLanguage("de")
        UsercentricsUnity.changeLanguage("fr")
        assertEquals(
            listOf(
                "HandleRestoreError", "HandleNotifySubscriptionLapsedError", "HandleNotifyLoginSuccess",
                "HandleNotifySubscribeSuccess", "HandleNotifySubscriptionLapsedSuccess", "HandleLoginClicked",
                "HandleSubscribeClicked", "HandleChangeLanguageSuccess", "HandleChangeLanguageError",
            ),
            messages.map { it.first }.dropWhile { it != "HandleRestoreError" },
        )
        assertEquals("https://pay", sent("HandleSubscribeClicked").single())
        // The error payload carries the exception's class name.
        assertTrue(sent("HandleNotifySubscriptionLapsedError").single().contains("UsercentricsException"))
    }

    @Test
    fun u5EventsReachUnityUntilDisposed() {
        // Re-initializes with consentMediation true, inserted ahead of settingsId, so mediation
        // events are sent.
        UsercentricsUnity.init(null, options().replace("\"settingsId\"", "\"consentMediation\":true,\"settingsId\""))
        UsercentricsUnity.subscribeOnConsentUpdated()
        UsercentricsUnity.subscribeOnConsentMediation()
        UsercentricsUnity.subscribeOnGppSectionChange()
        UsercentricsUnity.acceptAllFirstLayerForGDPR()
        assertEquals(mapOf("core" to true, "ads" to true), consentsOf(sent("HandleOnConsentUpdated").single()))
        // Both services appear in the mediation event's applied list.
        assertEquals(2, json(sent("HandleOnConsentMediation").single())["applied"]!!.jsonArray.size)
        // The TCF section changes too when the decision's time falls in another decisecond.
        assertTrue("uspv1" in sent("HandleGppSectionChange").map { json(it)["sectionName"]!!.jsonPrimitive.content })
        // After disposing all subscriptions and clearing the log, a further decision must send
        // nothing.
        tearDown()
        messages.clear()
        UsercentricsUnity.denyAllFirstLayerForGDPR()
        assertEquals(emptyList<Pair<String, String>>(), messages)
    }

    @Test
    fun u6SettingsChangeWhatTheSdkAnswers() {
        // Setting one usnat field is enough for a usnat section to appear in the GPP data.
        UsercentricsUnity.setGPPConsent("""{"sectionName":"usnat","fieldName":"SaleOptOut","value":1}""")
        assertTrue("usnat" in json(UsercentricsUnity.getGPPData())["sections"]!!.jsonObject)
        // setCmpId overrides the cmpId 7 from the settings.
        UsercentricsUnity.setCmpId(42)
        assertEquals(42, tcString().cmpId)
        UsercentricsUnity.setABTestingVariant("B")
        assertEquals("B", UsercentricsUnity.getABTestingVariant())
        // Index 0 is accepted; 99 lies past the end of the bridge's event lookup and throws
        // ArrayIndexOutOfBoundsException.
        UsercentricsUnity.track(0)
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { UsercentricsUnity.track(99) }
    }

    @Test
    fun badInputToDecisionsIsNoInitErrorAndUnsavedLegitimateInterestsCount() {
        // Malformed decisions make the entry return an empty string and send no message at all, in
        // particular no init error.
        assertEquals("", UsercentricsUnity.saveDecisionsForGDPR("[oops"))
        assertEquals(emptyList<Pair<String, String>>(), messages)
        // Unity calls the entry without arguments too.
        UsercentricsUnity::class.java.getMethod("denyAllFirstLayerForTCF").invoke(null)
        // With no legitimate-interest map, no purpose gets legitimate-interest transparency.
        assertTrue(tcString().purposesLITransparency.isEmpty)
        // The first map grants purpose 2 and shows up in purposesLITransparency; the second is
        // malformed, leaves vendor legitimate interests empty and does not fail the call.
        UsercentricsUnity.denyAllFirstLayerForTCF("""{"2":true}""", "{not a map")
        val tcf = tcString()
        assertEquals(setOf(2), tcf.purposesLITransparency.toSet())
        assertTrue(tcf.vendorLegitimateInterest.isEmpty)
    }

    @Test
    fun entriesNeedAReadySdkAndFirstLayerSettingsNeedTcf() {
        // Options "{}" leave the SDK not ready, so entries throw NotReadyException instead of
        // answering.
        UsercentricsUnity.init(null, "{}")
        assertThrows(NotReadyException::class.java) { UsercentricsUnity.getControllerId() }
        // Without tcf2 there are no first-layer settings and the active variant is CCPA.
        UsercentricsUnity.init(null, options(tcf = false))
        assertNull(UsercentricsUnity.getFirstLayerSettings())
        assertEquals("CCPA", json(UsercentricsUnity.getCmpData())["activeVariant"]!!.jsonPrimitive.content)
        UsercentricsUnity.init(null, options())
        assertTrue(json(UsercentricsUnity.getFirstLayerSettings()!!) is JsonObject)
    }

    @Test
    fun gppConsentRefusesUnknownSectionsFieldsAndJson() {
        // Each refused call below must leave this string unchanged.
        val before = UsercentricsUnity.getGPPString()
        assertThrows(GppUnsupportedSectionError::class.java) {
            UsercentricsUnity.setGPPConsent("""{"sectionName":"mars","fieldName":"SaleOptOut","value":1}""")
        }
        assertThrows(GppFieldError::class.java) {
            UsercentricsUnity.setGPPConsent("""{"sectionName":"usnat","fieldName":"SaleOptOut","value":"yes"}""")
        }
        assertThrows(SerializationException::class.java) { UsercentricsUnity.setGPPConsent("{") }
        assertEquals(before, UsercentricsUnity.getGPPString())
        // A field may take an array value; after both sets the uspv1 section reflects OptOutSale
        // "Y".
        UsercentricsUnity.setGPPConsent("""{"sectionName":"usnat","fieldName":"SensitiveDataProcessing","value":[1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0]}""")
        UsercentricsUnity.setGPPConsent("""{"sectionName":"uspv1","fieldName":"OptOutSale","value":"Y"}""")
        assertEquals("1NYY", json(UsercentricsUnity.getGPPData())["sections"]!!.jsonObject["uspv1"]!!.jsonPrimitive.content)
    }
}
