package co.gartelor.sdk.api

/**
 * Result of an in-app screen: completed, cancelled, or failed.
 */
sealed class GartelorInAppScreenResult {
    /** The flow reached a terminal success state. */
    object Completed : GartelorInAppScreenResult() {
        /**
         * Plain objects otherwise print a class name and hash; this keeps logged results readable.
         */
        override fun toString(): String = "Completed"
    }

    /** The screen was cancelled before completion. */
    object Cancelled : GartelorInAppScreenResult() {
        override fun toString(): String = "Cancelled"
    }

    /** Something went wrong. */
    data class Failed(val reason: String) : GartelorInAppScreenResult()
}
