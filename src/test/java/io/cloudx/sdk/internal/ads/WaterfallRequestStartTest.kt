/*
 * Checks that a waterfall start permit is tied to the config revision seen when it was made. After
 * a new revision is observed, a gate built on an older permit refuses to start and completes
 * deniedStart, and no new permit can be made for the old revision.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterfallRequestStartTest {
    private fun ready(revision: String) = Bundle().apply {
        putBoolean("ready", true)
        putString("configRevision", revision)
    }

    @Test
    fun waterfallStartIsDeniedOnceItsPermitIsStale() {
        val coordinator = WaterfallRequestStartCoordinator()
        coordinator.observe(ready("r1"))
        val fresh = coordinator.createGate((coordinator.createPermit("r1") as CXResult.Success).value)
        val stale = coordinator.createGate((coordinator.createPermit("r1") as CXResult.Success).value)
        assertTrue(fresh.tryStart())
        assertTrue(fresh.didStart)

        coordinator.observe(ready("r2"))
        // Both gates hold r1 permits; the one that had not started yet is denied once r2 is
        // observed.
        assertFalse(stale.tryStart())
        assertTrue(stale.deniedStart.isCompleted)
        assertFalse(coordinator.createPermit("r1").isSuccess)
    }
}
