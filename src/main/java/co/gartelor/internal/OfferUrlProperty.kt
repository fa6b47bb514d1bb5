package co.gartelor.internal

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference to SdkScreenState.offerUrl. get throws ClassCastException for any other
 * receiver.
 */
internal object OfferUrlProperty : PropertyReference1Impl(
    SdkScreenState::class.java,
    "offerUrl",
    "getOfferUrl()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as SdkScreenState).offerUrl
    }
}
