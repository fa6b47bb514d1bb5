/*
 * Checks how the link-state answers map to a status and screen URLs. Each test decodes a JSON
 * answer with the SDK's own serializer and maps it with an allowlist holding only the test
 * backend's host. The mapper also gets a callback that flags unknown statuses. The tests cover URL
 * usability, host filtering, raw reasons kept beside known and unknown enum values, and the
 * fallback for unrecognized statuses.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorBlockedReason
import co.gartelor.sdk.api.GartelorNotAvailableReason
import co.gartelor.sdk.api.GartelorStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backend's /link-account/state answers as the SDK maps them to statuses and screen URLs. */
class StatusMappingTest {
    /**
     * The only host on the allowlist; screen URLs under it count as usable, and any other host is
     * refused.
     */
    private val backend = "https://rewards.test"
    /**
     * JUnit builds a fresh instance per test, so this starts false each time and only the mapper's
     * unknown-status callback sets it.
     */
    private var unknownReported = false

    /**
     * Decoding uses HttpRequester's shared json instance, so the test parses with the same
     * settings as real responses.
     */
    private fun map(json: String): SdkScreenState {
        val token = HttpRequester.json.decodeFromString(LinkAvailabilityResponseSerializer, json)
        return StatusMapper.mapStatus(token, HostAllowlist(GartelorBackend.custom(backend))) { unknownReported = true }
    }

    @Test
    fun eligibleOffersTheLinkOnlyWithAUsableUrl() {
        val state = map("""{"status":"eligible","url":"$backend/link?x=1","generatedAt":"2026-01-01T00:00:00Z"}""")
        assertEquals(GartelorStatus.Eligible(canShowLink = true), state.status)
        assertEquals("$backend/link?x=1", state.linkingUrl)
        // A blank url gives an eligible status that cannot show the link.
        assertEquals(GartelorStatus.Eligible(canShowLink = false), map("""{"status":"eligible","url":"  "}""").status)
    }

    @Test
    fun linkedShowsOnlyScreensOnAllowedHosts() {
        val state = map(
            """{"status":"linked","linkedAt":"t","offer":{"id":1,"token":"o"},"rewardHubUrl":"$backend/hub",""" +
                """"offerUrl":"https://elsewhere.test/offer"}""",
        )
        // The hub URL is on the allowed host and the offer URL is not, so only the hub may be
        // shown and the offer flag is false.
        assertEquals(GartelorStatus.Linked("t", canShowRewardHub = true, canShowOffer = false), state.status)
        assertEquals("$backend/hub", state.rewardHubUrl)
    }

    @Test
    fun blockedAndNotAvailableKeepTheirRawReasons() {
        // A known reason maps to its enum and keeps the raw string; the next case shows an
        // unrecognized reason becoming UNKNOWN with its raw text kept.
        assertEquals(GartelorStatus.Blocked(GartelorBlockedReason.BANNED, "banned"), map("""{"status":"blocked","reason":"banned"}""").status)
        assertEquals(
            GartelorStatus.Blocked(GartelorBlockedReason.UNKNOWN, "new_reason"),
            map("""{"status":"blocked","reason":"new_reason"}""").status,
        )
        assertEquals(
            GartelorStatus.NotAvailable(GartelorNotAvailableReason.HOLDOUT, "holdout"),
            map("""{"status":"not_available","reason":"holdout"}""").status,
        )
    }

    @Test
    fun anUnknownStatusIsNotAvailableAndReported() {
        // An unrecognized status maps to NotAvailable with reason UNKNOWN and raw value
        // "unknown_status", and it fires the report callback.
        val state = map("""{"status":"paused","generatedAt":"2026-01-01T00:00:00Z"}""")
        assertEquals(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, "unknown_status"), state.status)
        assertTrue(unknownReported)
    }
}
