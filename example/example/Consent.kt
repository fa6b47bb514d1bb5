/*
 * Drives the consent SDK's Unity entry point call by call, as the game would. It runs from init
 * with malformed, empty and full options through consent decisions, TCF, CCPA, GPP, language,
 * consent-or-pay and session calls, and ends by disposing the subscriptions. Each call goes
 * through show, which prints the result or the exception and then runs the main looper, so work a
 * call queued finishes before the next call. Several calls pass malformed JSON, null or unknown
 * ids, and the answer to each is printed.
 */
package example

import com.unity3d.player.UnityPlayer
import com.usercentrics.sdk.unity.UsercentricsUnity
import com.usercentrics.sdk.unity.data.UnityPredefinedUIResponse

/** The game's consent options: a TCF setup with a consent-or-pay offer, CCPA and three services. */
private val consentOptions = """
{"settingsId":"game-settings","defaultLanguage":"en","consentMediation":true,
 "location":{"countryCode":"DE","regionCode":"BE"},
 "settings":{"language":"en","languagesAvailable":["en","de"],
  "publishedApps":[{"bundleId":"game.android","platform":"ANDROID"}],
  "legalBasis":{"consent":"Consent","legitimateInterest":"Legitimate interest"},
  "categories":[{"categorySlug":"essential","label":"Essential","isEssential":true},
   {"categorySlug":"marketing","label":"Marketing"}],
  "services":[{"templateId":"svc-core","dataProcessor":"Game backend","categorySlug":"essential","isEssential":true},
   {"templateId":"svc-ads","dataProcessor":"Ad network","categorySlug":"marketing","metadata":"{\"adUnit\":\"main\"}"},
   {"templateId":"svc-crm","dataProcessor":"Messaging","categorySlug":"marketing"}],
  "ccpa":{"lspa":false},
  "tcf2":{"firstLayerTitle":"Privacy","firstLayerDescription":"We and our partners use data.",
   "buttonsAcceptAllLabel":"Accept all","buttonsDenyAllLabel":"Deny all","buttonsSaveLabel":"Save",
   "cmpId":300,"vendorListVersion":80,"featuresStandardText":"Features are used without choice.",
   "consentOrPay":{"title":"Go ad-free","message":"Subscribe instead of consenting","price":"2.99 EUR"},
   "purposes":[{"id":1,"name":"Store and access information"},{"id":2,"name":"Basic ads","showLegitimateInterestToggle":true}],
   "specialPurposes":[{"id":1,"name":"Security"}],"features":[{"id":1,"name":"Match data"}],
   "specialFeatures":[{"id":1,"name":"Precise geolocation"}],
   "stacks":[{"id":1,"name":"Ads","purposeIds":[1,2]}],
   "vendors":[{"id":8,"name":"Ad vendor","purposes":[1],"legitimateInterestPurposes":[2]},{"id":21,"name":"Analytics vendor","purposes":[1,2]}],
   "adTechProviders":[{"id":35,"name":"Ad tech one"},{"id":41,"name":"Ad tech two"}]}}}
"""

/**
 * runCatching turns a throw into a printed threw line instead of ending the run, so later calls
 * still happen. A Unit result prints nothing after the name, and any other value, null included,
 * prints an arrow and the value; getControllerId answering abc prints
 * UsercentricsUnity.getControllerId() -> abc.
 */
private fun show(entry: String, call: () -> Any?) {
    val answer = runCatching(call).fold({ if (it == Unit) "" else " -> $it" }, { " threw $it" })
    println("UsercentricsUnity.$entry$answer")
    idle()
}

fun consentSdk() {
    println("== consent SDK: UsercentricsUnity")
    val context = UnityPlayer.currentActivity.applicationContext
    // Called before any init, so its printed answer or exception is the uninitialized one.
    show("getControllerId() before init") { UsercentricsUnity.getControllerId() }
    // Cut-off JSON here, then an object with no settingsId, both before the real init.
    show("init(bad JSON)") { UsercentricsUnity.init(context, "{settingsId:") }
    show("init(no settings id)") { UsercentricsUnity.init(context, "{}") }
    show("init(options)") { UsercentricsUnity.init(context, consentOptions) }
    // The three subscriptions are opened before any consent change, so later changes happen while
    // they are active; they are disposed near the end.
    show("subscribeOnConsentUpdated()") { UsercentricsUnity.subscribeOnConsentUpdated() }
    show("subscribeOnConsentMediation()") { UsercentricsUnity.subscribeOnConsentMediation() }
    show("subscribeOnGppSectionChange()") { UsercentricsUnity.subscribeOnGppSectionChange() }
    show("getControllerId()") { UsercentricsUnity.getControllerId() }
    show("getCmpData()") { UsercentricsUnity.getCmpData() }
    show("getFirstLayerSettings()") { UsercentricsUnity.getFirstLayerSettings() }
    // One service id the options declare with metadata, then one they do not declare.
    show("getDpsMetadata(svc-ads)") { UsercentricsUnity.getDpsMetadata("svc-ads") }
    show("getDpsMetadata(unknown)") { UsercentricsUnity.getDpsMetadata("unknown") }
    show("acceptAllFirstLayerForTCF()") { UsercentricsUnity.acceptAllFirstLayerForTCF() }
    show("getTCFData()") { UsercentricsUnity.getTCFData() }
    // A valid purpose map with a malformed second argument, then the no-argument overload.
    show("denyAllFirstLayerForTCF({2:true}, bad)") { UsercentricsUnity.denyAllFirstLayerForTCF("{\"2\":true}", "{x") }
    show("denyAllFirstLayerForTCF()") { UsercentricsUnity.denyAllFirstLayerForTCF() }
    show("acceptAllFirstLayerForGDPR()") { UsercentricsUnity.acceptAllFirstLayerForGDPR() }
    show("denyAllFirstLayerForGDPR()") { UsercentricsUnity.denyAllFirstLayerForGDPR() }
    // One decision entry, switching consent on for the svc-ads service from the options.
    show("saveDecisionsForGDPR(svc-ads on)") {
        UsercentricsUnity.saveDecisionsForGDPR("{\"decisions\":[{\"serviceId\":\"svc-ads\",\"consent\":true}]}")
    }
    show("saveDecisionsForGDPR(bad JSON)") { UsercentricsUnity.saveDecisionsForGDPR("[") }
    show("getConsents()") { UsercentricsUnity.getConsents() }
    show("getUSPData()") { UsercentricsUnity.getUSPData() }
    show("getAdditionalConsentModeData()") { UsercentricsUnity.getAdditionalConsentModeData() }
    show("setGPPConsent(usnat SaleOptOut 1)") {
        UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"SaleOptOut\",\"value\":1}")
    }
    // The same JSON shape as the valid usnat call above, first with an unknown section, then with
    // an unknown field name.
    show("setGPPConsent(unknown section)") {
        UsercentricsUnity.setGPPConsent("{\"sectionName\":\"nowhere\",\"fieldName\":\"SaleOptOut\",\"value\":1}")
    }
    show("setGPPConsent(bad field)") {
        UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"Nothing\",\"value\":1}")
    }
    show("getGPPData()") { UsercentricsUnity.getGPPData() }
    show("getGPPString()") { UsercentricsUnity.getGPPString() }
    show("setCmpId(301)") { UsercentricsUnity.setCmpId(301) }
    show("setABTestingVariant(B)") { UsercentricsUnity.setABTestingVariant("B") }
    show("getABTestingVariant()") { UsercentricsUnity.getABTestingVariant() }
    show("track(0)") { UsercentricsUnity.track(0) }
    show("track(99)") { UsercentricsUnity.track(99) }
    show("changeLanguage(de)") { UsercentricsUnity.changeLanguage("de") }
    show("changeLanguage(xx)") { UsercentricsUnity.changeLanguage("xx") }
    // Called both before and after the subscribe and login notifications, so its answer can be
    // compared in both states.
    show("notifySubscriptionLapsed()") { UsercentricsUnity.notifySubscriptionLapsed() }
    show("notifySubscribeSuccess()") { UsercentricsUnity.notifySubscribeSuccess() }
    show("notifyLoginSuccess()") { UsercentricsUnity.notifyLoginSuccess() }
    show("notifySubscriptionLapsed()") { UsercentricsUnity.notifySubscriptionLapsed() }
    show("handleLoginClicked(url)") { UsercentricsUnity.handleLoginClicked("https://login.example/") }
    show("handleSubscribeClicked(null)") { UsercentricsUnity.handleSubscribeClicked(null) }
    // Read once and reused: the banner response carries it, and after clearUserSession
    // restoreUserSession asks for this id back.
    val controllerId = UsercentricsUnity.getControllerId()
    show("handleBannerResponse(response)") {
        UsercentricsUnity.handleBannerResponse(UnityPredefinedUIResponse("ACCEPT_ALL", emptyList(), controllerId))
    }
    // A null response, like the null URL given to handleSubscribeClicked above.
    show("handleBannerResponse(null)") { UsercentricsUnity.handleBannerResponse(null) }
    show("clearUserSession()") { UsercentricsUnity.clearUserSession() }
    show("restoreUserSession(earlier id)") { UsercentricsUnity.restoreUserSession(controllerId) }
    show("restoreUserSession(unknown)") { UsercentricsUnity.restoreUserSession("unknown") }
    show("disposeOnConsentUpdatedSubscription()") { UsercentricsUnity.disposeOnConsentUpdatedSubscription() }
    show("disposeOnConsentMediationSubscription()") { UsercentricsUnity.disposeOnConsentMediationSubscription() }
    show("disposeOnGppSectionChangeSubscription()") { UsercentricsUnity.disposeOnGppSectionChangeSubscription() }
    // Accept-all again once all three subscriptions are disposed, to compare with the earlier call
    // made while subscribed.
    show("acceptAllFirstLayerForGDPR() unsubscribed") { UsercentricsUnity.acceptAllFirstLayerForGDPR() }
}
