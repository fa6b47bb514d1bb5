package co.gartelor.sdk.api

/**
 * Parameters to the SDK initialization
 */
public data class GartelorConfig(
    /**
     * The integration key for the app.
     */
    val integrationKey : String,

    /**
     * Optional Google Advertising ID.
     */
    val gaid : String?,

    /**
     * Optional ASID.
     */
    val asid: String?,

    /**
     * Optional OAID.
     */
    val oaid: String?,

    /**
     * Optional Adjust device ID.
     */
    val adid: String?,

    /**
     * Optional Appsflyer device ID.
     */
    val afid: String?,

    /**
     * Optional account ID of the end user.
     */
    val accountId : String?,

    /**
     * Interval in seconds for polling for notifications.
     */
    val notificationsPollingIntervalSec: Int,

    /**
     * Optional traffic source.
     */
    val trafficSource: String?,

    /**
     * Optional metadata.
     */
    val meta1: String?,

    /**
     * Optional metadata.
     */
    val meta2: String?,

    /**
     * Optional metadata.
     */
    val meta3: String?,

    /**
     * Optional metadata.
     */
    val meta4: String?,

    /**
     * Features to disable.
     */
    val disabledFeatures: Set<GartelorFeature>,

    /**
     * The SDK platform the host app is using
     */
    val sdkPlatform: GartelorSdkPlatform,

    /**
     * Backend to use, the production backend by default
     */
    val backend : GartelorBackend = GartelorBackend.production,

    /**
     * Optional impression ID.
     */
    val tjid: String? = null
) {
    /**
     * Build the [GartelorConfig] for the Android platform; the polling interval defaults to 30 sec.
     */
    public constructor(
            integrationKey: String,
            gaid: String? = null,
            asid: String? = null,
            oaid: String? = null,
            adid: String? = null,
            afid: String? = null,
            accountId: String? = null,
            notificationsPollingIntervalSec: Int = 30,
            trafficSource: String? = null,
            meta1: String? = null,
            meta2: String? = null,
            meta3: String? = null,
            meta4: String? = null,
            disabledFeatures: Set<GartelorFeature> = emptySet(),
            backend: GartelorBackend = GartelorBackend.production,
            tjid: String? = null
    ) : this(integrationKey, gaid, asid, oaid, adid, afid, accountId, notificationsPollingIntervalSec, trafficSource, meta1, meta2, meta3, meta4, disabledFeatures.toSet(), GartelorSdkPlatform.ANDROID, backend, tjid)
}
