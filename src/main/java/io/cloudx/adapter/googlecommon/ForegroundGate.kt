/*
 * Turns lifecycle start and stop events into caller-supplied callbacks: the first ON_START runs
 * onFirstStart, later ones run onResume, and ON_STOP runs onPause only after some start has been
 * seen.
 */
package io.cloudx.adapter.googlecommon

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Bridges Android lifecycle ON_START/ON_STOP into host-controlled callbacks.
 * [hasStarted] stays true across background cycles so subsequent ON_STARTs
 * route to [onResume].
 */
class ForegroundGate(
    private val lifecycle: Lifecycle,
    private val onFirstStart: () -> Unit,
    private val onResume: () -> Unit,
    private val onPause: () -> Unit,
) {

    private var attached = false

    var hasStarted = false
        private set

    fun attach() {
        if (attached) return
        attached = true
        // If the lifecycle is already STARTED or beyond, addObserver replays ON_START, so
        // onFirstStart may run inside this call.
        lifecycle.addObserver(observer)
    }

    fun detach() {
        if (!attached) return
        // hasStarted is not reset here, so after a later re-attach ON_START goes to onResume.
        attached = false
        lifecycle.removeObserver(observer)
    }

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            if (hasStarted) {
                onResume()
            } else {
                hasStarted = true
                onFirstStart()
            }
        }
        override fun onStop(owner: LifecycleOwner) {
            if (hasStarted) onPause()
        }
    }
}
