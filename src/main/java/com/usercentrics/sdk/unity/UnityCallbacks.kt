/*
 * Builds the lambdas the SDK calls back with, each passing its result to the matching
 * UsercentricsUnity send method. Success payloads are encoded with the shared Unity JSON settings,
 * read again on each use through the json getter, and errors go as their exception's text. The TCF
 * payload adds two keys to the encoded data, and since the right side of the map plus wins, they
 * replace any keys of the same name; e.g. data without featuresStandardText and settings with "X"
 * send "X", and both missing send null.
 */
package com.usercentrics.sdk.unity

import android.util.Log
import com.usercentrics.sdk.GppSectionChangePayload
import com.usercentrics.sdk.MediationResultPayload
import com.usercentrics.sdk.UpdatedConsentEvent
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.v2.settings.data.ConsentOrPaySettings
import com.usercentrics.sdk.v2.settings.data.TCF2Settings
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The callbacks that UsercentricsUnity hands to the SDK: each turns the SDK's answer into JSON (or
 * an error's text) and sends it to its Unity handler.
 */
private val json get() = UsercentricsUnity.jsonParser.json

/**
 * Uses the exception's toString rather than only its message.
 */
private fun UsercentricsError.text() = exception.toString()

/**
 * Logs settingsId, or ruleSetId when settingsId is empty; e.g. settingsId "" with ruleSetId "abc"
 * logs abc.
 */
internal fun initSuccessCallback(options: UsercentricsOptions): (UsercentricsReadyStatus) -> Unit = { status ->
    Log.d("UsercentricsUnity", "ready for ${options.settingsId.ifEmpty { options.ruleSetId }}")
    UsercentricsUnity.sendInitSuccessMessage(json.encodeToString(status))
}

internal fun initFailureCallback(): (UsercentricsError) -> Unit = { UsercentricsUnity.sendInitErrorMessage(it.text()) }

/**
 * The TCF data as JSON, with the settings' consent-or-pay offer (or null) and the features'
 * standard text taken from the settings when the data lacks it.
 */
internal fun tcfDataCallback(consentOrPay: ConsentOrPaySettings?, tcf2: TCF2Settings?): (TCFData) -> Unit = { tcfData ->
    val payload = json.encodeToJsonElement(tcfData).jsonObject + mapOf(
        "featuresStandardText" to JsonPrimitive(tcfData.featuresStandardText ?: tcf2?.featuresStandardText),
        "consentOrPay" to (consentOrPay?.let { json.encodeToJsonElement(it) } ?: JsonNull),
    )
    UsercentricsUnity.sendTCFDataMessage(JsonObject(payload).toString())
}

/**
 * Restore and clear successes encode the same ready status type that init sends.
 */
internal fun restoreUserSessionSuccessCallback(): (UsercentricsReadyStatus) -> Unit =
    { UsercentricsUnity.sendRestoreSuccessMessage(json.encodeToString(it)) }

internal fun restoreUserSessionErrorCallback(): (UsercentricsError) -> Unit =
    { UsercentricsUnity.sendRestoreErrorMessage(it.text()) }

internal fun clearUserSessionSuccessCallback(): (UsercentricsReadyStatus) -> Unit =
    { UsercentricsUnity.sendClearSuccessMessage(json.encodeToString(it)) }

internal fun clearUserSessionErrorCallback(): (UsercentricsError) -> Unit =
    { UsercentricsUnity.sendClearErrorMessage(it.text()) }

internal fun consentUpdatedCallback(): (UpdatedConsentEvent) -> Unit =
    { UsercentricsUnity.sendOnConsentUpdatedMessage(json.encodeToString(it)) }

internal fun consentMediationCallback(): (MediationResultPayload) -> Unit =
    { UsercentricsUnity.sendOnConsentMediationMessage(json.encodeToString(it)) }

internal fun gppSectionChangeCallback(): (GppSectionChangePayload) -> Unit =
    { UsercentricsUnity.sendOnGppSectionChangeMessage(json.encodeToString(it)) }

/**
 * The notify callbacks hand back the named actions as they are rather than building a lambda here.
 */
internal fun notifyLoginSuccessCallback(): () -> Unit = NotifyLoginSuccessAction

internal fun notifyLoginSuccessErrorCallback(): (UsercentricsError) -> Unit = NotifyLoginSuccessErrorAction

internal fun notifySubscribeSuccessCallback(): () -> Unit = NotifySubscribeSuccessAction

internal fun notifySubscribeSuccessErrorCallback(): (UsercentricsError) -> Unit = NotifySubscribeSuccessErrorAction

internal fun notifySubscriptionLapsedCallback(): () -> Unit = NotifySubscriptionLapsedAction

internal fun notifySubscriptionLapsedErrorCallback(): (UsercentricsError) -> Unit = NotifySubscriptionLapsedErrorAction

/**
 * Language change success calls its send method with no argument, so it carries no payload.
 */
internal fun changeLanguageSuccessCallback(): () -> Unit = { UsercentricsUnity.sendChangeLanguageSuccessMessage() }

internal fun changeLanguageErrorCallback(): (UsercentricsError) -> Unit =
    { UsercentricsUnity.sendChangeLanguageErrorMessage(it.text()) }
