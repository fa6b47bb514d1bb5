package io.cloudx.adapter.mintegral

import android.view.View
import android.view.ViewGroup

import io.cloudx.sdk.CloudXLogger

// Mintegral media view workaround.
//
// While the media view is attached to a window, a layout request is sent to each of
// its children every intervalMillis, until onVideoStarted() or stop() is called or
// maxPulses requests were made. Re-attaching the view restarts the pulses; detaching
// it cancels the pending one.
class MintegralMediaViewLayoutNudger(
    private val mediaView: ViewGroup,
    private val logger: CloudXLogger,
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    private val maxPulses: Int = DEFAULT_MAX_PULSES,
    private val schedule: (Runnable, Long) -> Unit = { task, delayMillis ->
        mediaView.postDelayed(task, delayMillis)
    },
    private val cancel: (Runnable) -> Unit = { task ->
        mediaView.removeCallbacks(task)
    }
) : View.OnAttachStateChangeListener {

    // Set to maxPulses on each attach and counted down once per pulse.
    private var pulsesLeft = 0
    private var stopped = false
    private var videoStarted = false

    private val pulse = object : Runnable {
        override fun run() {
            // Every state is checked again here because a pulse may already be queued when the
            // state changed.
            if (stopped || videoStarted || !mediaView.isAttachedToWindow || pulsesLeft <= 0) return

            pulsesLeft--
            for (index in 0 until mediaView.childCount) {
                mediaView.getChildAt(index)?.requestLayout()
            }

            // With the defaults, pulses run at 0, 500, ... 9500 ms, which is 20 in all, and then
            // the warning is logged.
            if (pulsesLeft > 0) {
                schedule(this, intervalMillis)
                return
            }
            logger.w("Mintegral media view video did not start after $maxPulses layout requests")
        }
    }

    fun start() {
        mediaView.addOnAttachStateChangeListener(this)
        // start() on a view that is already attached begins pulsing at once, since no attach event
        // will arrive.
        if (mediaView.isAttachedToWindow) {
            onViewAttachedToWindow(mediaView)
        }
    }

    fun onVideoStarted() {
        videoStarted = true
        cancel(pulse)
    }

    fun stop() {
        stopped = true
        cancel(pulse)
        mediaView.removeOnAttachStateChangeListener(this)
    }

    override fun onViewAttachedToWindow(v: View) {
        // After stop(), attach events never restart the pulses.
        if (stopped) return
        // Re-attaching clears videoStarted, so a video that started earlier gets pulses again.
        videoStarted = false
        pulsesLeft = maxPulses
        // Cancelling first keeps at most one pulse pending.
        cancel(pulse)
        schedule(pulse, 0L)
    }

    override fun onViewDetachedFromWindow(v: View) {
        cancel(pulse)
    }

    private companion object {
        const val DEFAULT_INTERVAL_MILLIS = 500L
        const val DEFAULT_MAX_PULSES = 20
    }
}
