/*
 * Property reference to SdkScreenState.rewardHubUrl. get casts its receiver, so a receiver of any
 * other type throws ClassCastException.
 */
package co.gartelor.internal

import kotlin.jvm.internal.PropertyReference1Impl

internal object RewardHubUrlProperty : PropertyReference1Impl(
    SdkScreenState::class.java,
    "rewardHubUrl",
    "getRewardHubUrl()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as SdkScreenState).rewardHubUrl
    }
}
