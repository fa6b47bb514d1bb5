package io.cloudx.sdk.internal.initialization

/**
 * Decides whether a platform network event is an actual change worth retrying the config
 * fetch for. Retries fire only on a *different* network becoming available, or the current
 * one becoming validated after having been unvalidated — everything else is noise.
 */
internal class NetworkChangeFilter<N : Any>(
    initial: N?,
    initialValidated: Boolean? = null,
) {
    /**
     * Seeding the current network means its first onAvailable is not counted as a change.
     */
    @Volatile private var current: N? = initial

    /** The current network's validation state — null when unknown. */
    @Volatile private var validated: Boolean? = if (initial == null) null else initialValidated

    /** Returns true when [network] differs from the current one. */
    fun onAvailable(network: N): Boolean {
        if (network == current) return false
        current = network
        // The new network's validation state is not known yet.
        validated = null
        return true
    }

    /**
     * Returns true when [network] flipped from not validated to validated. Other capability
     * changes must not retry.
     */
    fun onCapabilitiesChanged(network: N, isValidated: Boolean): Boolean {
        if (network != current) return false
        val was = validated
        validated = isValidated
        // An unknown previous state (null) never retries, so the first validated report after
        // onAvailable only records the state.
        return was == false && isValidated
    }

    /** Clears the current network when it is the one lost. */
    fun onLost(network: N) {
        if (network == current) {
            // After a loss, the same network coming back counts as a new one and retries.
            current = null
            validated = null
        }
    }
}
