package com.usercentrics.sdk.mediation.sdk

import com.braze.Braze
import com.usercentrics.sdk.log.UsercentricsLogger
import com.usercentrics.sdk.models.common.UsercentricsVariant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrazeMediationSDKTest {
    @Test
    fun consentTurnsBrazeOnAndOff() {
        val braze = BrazeMediationSDK("Braze", UsercentricsLogger(), RuntimeEnvironment.getApplication())
        assertTrue(braze.apply(false, UsercentricsVariant.TCF))
        assertTrue(Braze.isDisabled)
        assertTrue(braze.apply(true, UsercentricsVariant.TCF))
        assertFalse(Braze.isDisabled)

        assertFalse(BrazeMediationSDK("Braze", UsercentricsLogger(), null).apply(true, UsercentricsVariant.TCF))
    }
}
