/*
 * Checks consent mediation for Braze through UsercentricsUnity. Init lists a Braze service with
 * mediation on. Denying all in the first layer must disable Braze, and accepting all must enable
 * it again.
 */
package com.usercentrics.sdk.mediation.sdk

import com.braze.Braze
import com.usercentrics.sdk.log.UsercentricsLogger
import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.unity.UsercentricsUnity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrazeMediationSDKTest {
    @Test
    fun consentMediationTurnsBrazeOnAndOff() {
        UsercentricsUnity.init(
            RuntimeEnvironment.getApplication(),
            """{"settingsId":"s1","consentMediation":true,"settings":{"languagesAvailable":["en"],
               "services":[{"templateId":"braze","dataProcessor":"Braze"}]}}""",
        )
        UsercentricsUnity.denyAllFirstLayerForGDPR()
        assertTrue(Braze.isDisabled)
        UsercentricsUnity.acceptAllFirstLayerForGDPR()
        assertFalse(Braze.isDisabled)

        // Without a context, consent can't reach Braze.
        assertFalse(BrazeMediationSDK("Braze", UsercentricsLogger(), null).apply(true, UsercentricsVariant.DEFAULT))
    }
}
