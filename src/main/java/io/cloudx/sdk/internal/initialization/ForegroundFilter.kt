package io.cloudx.sdk.internal.initialization

import androidx.lifecycle.Lifecycle

/**
 * Decides whether an observed lifecycle event is a real app-foreground transition worth
 * re-attempting SDK init for, as opposed to an `ON_START` replayed synchronously while the
 * observer is being registered.
 */
internal class ForegroundFilter {

    private var replaying = false

    /** Runs [register], marking any `ON_START` it synchronously replays as non-trigger. */
    fun registering(register: () -> Unit) {
        // The flag only covers events delivered synchronously inside register; any later event
        // sees false.
        replaying = true
        try {
            register()
        } finally {
            // Reset in finally so a throwing register cannot mute every later real ON_START.
            replaying = false
        }
    }

    /** True only for a real `ON_START` — never for the registration replay. */
    fun isTrigger(event: Lifecycle.Event): Boolean =
        event == Lifecycle.Event.ON_START && !replaying
}
