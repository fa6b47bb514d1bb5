package co.gartelor.sdk.api

import co.gartelor.internal.normalizedUrl

/**
 * Identifies an Gartelor backend that the SDK should talk to.
 *
 * @param url When `null`, production. Otherwise, the provided custom URL.
 */
class GartelorBackend private constructor(
    internal val url: String?
) {

    companion object {
        /**
         * Uses Gartelor's production backend.
         */
        @JvmStatic
        val production = GartelorBackend(url = null)

        /**
         * Uses a custom URL.
         */
        @JvmStatic
        fun custom(url: String): GartelorBackend {
            // The URL is stored as given and normalized only when compared or hashed.
            return GartelorBackend(url)
        }
    }

    override fun equals(other: Any?): Boolean {
        // Custom URLs that normalize to the same value are equal.
        return other is GartelorBackend && normalizedUrl(other) == normalizedUrl(this)
    }

    override fun hashCode(): Int {
        // A null normalized URL hashes to 0, matching equals.
        return normalizedUrl(this)?.hashCode() ?: 0
    }

    override fun toString(): String {
        return if (url != null) {
            "GartelorBackend.custom($url)"
        } else {
            "GartelorBackend.production"
        }
    }

}
