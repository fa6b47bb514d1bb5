/*
 * Checks that requesting a review where the Play Store is not installed still reports the end of
 * the flow to the proxy exactly once.
 */
package com.calvolia.rateme

import android.app.Activity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RateMeTest {
    @Test
    fun reviewFlowWithoutPlayStoreFinishesOnce() {
        // The review flow gets its activity from UnityPlayer.currentActivity, so it is set first.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var finished = 0
        RateMe.requestAndLaunchReviewFlow(object : RateMeProxy {
            override fun OnReviewFlowFinished() {
                finished++
            }
        })
        // The finish callback runs on the main looper, so the looper is run before the count is
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals(1, finished)
    }
}
