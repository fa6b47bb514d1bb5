// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) events:
// the SDK fires each to its subscribers when the consents, their mediation or a GPP section change;
// tearDown() drops an event's subscribers.
package com.usercentrics.sdk

class UsercentricsDisposableEvent<T> {
    private val subscribers = mutableListOf<(T) -> Unit>()

    internal fun subscribe(callback: (T) -> Unit): UsercentricsDisposableEvent<T> = apply {
        synchronized(subscribers) { subscribers.add(callback) }
    }

    internal fun emit(value: T) = synchronized(subscribers) { subscribers.toList() }.forEach { it(value) }

    fun tearDown() = synchronized(subscribers) { subscribers.clear() }
}

object UsercentricsEvent {
    private val updatedConsentEvent = UsercentricsDisposableEvent<UpdatedConsentEvent>()
    private val mediationConsentEvent = UsercentricsDisposableEvent<MediationResultPayload>()
    private val gppSectionChangeEvent = UsercentricsDisposableEvent<GppSectionChangePayload>()

    fun onConsentUpdated(callback: (UpdatedConsentEvent) -> Unit) = updatedConsentEvent.subscribe(callback)

    fun onConsentMediation(callback: (MediationResultPayload) -> Unit) = mediationConsentEvent.subscribe(callback)

    fun onGppSectionChange(callback: (GppSectionChangePayload) -> Unit) = gppSectionChangeEvent.subscribe(callback)

    fun getUpdatedConsentEvent() = updatedConsentEvent

    fun getMediationConsentEvent() = mediationConsentEvent

    fun getGppSectionChangeEvent() = gppSectionChangeEvent
}
