/*
 * Checks how CloudX.initialize answers against a local CloudXAdService. It covers the error code
 * for an empty key, a disabled SDK, a config without networks, and one whose only network has no
 * adapter, plus a success that sends the key as a bearer token. A second test makes the first init
 * request fail once. It then checks that a later init with the same key is answered from the
 * cached config while a refresh request goes out, and that the cache still answers once the
 * service is closed. The initialize helper turns the listener into a pair of configuration or
 * error.
 */
package io.cloudx.sdk

import cloudx.adservice.CloudXAdService
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** CloudX.initialize against the ad-service stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CloudXInitTest {

    private val service = CloudXAdService(
        adUnits = listOf(CloudXAdService.AdUnit("inter-1", "INTERSTITIAL")),
        networks = listOf("cloudx"),
    ).also { CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl) }

    @After
    fun tearDown() {
        CloudX.deinitialize()
        service.close()
    }

    @Test
    fun initializeAnswersInitializedOrTheErrorCode() {
        // An empty app key is rejected with INVALID_APP_KEY.
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, initialize("").second?.code)

        val (configuration, error) = initialize("key-good")
        assertEquals(null, error)
        assertEquals("key-good", configuration?.appKey)
        // The init request reached /sdk/init carrying the app key as a bearer token.
        assertTrue(service.received.any { it.path == "/sdk/init" && it.authorization == "Bearer key-good" })

        // Each further initialize is preceded by deinitialize so it runs from scratch against the
        // changed service.
        CloudX.deinitialize()
        service.sdkDisabled = true
        assertEquals(CloudXErrorCode.SDK_DISABLED, initialize("key-disabled").second?.code)

        // A config with no networks, or only networks that no adapter in the build serves.
        for ((networks, code) in listOf(
            emptyList<String>() to CloudXErrorCode.NO_NETWORKS_CONFIGURED,
            listOf("applovin") to CloudXErrorCode.NO_ADAPTERS_FOUND,
        )) {
            // Each case gets its own service, closed by use. The key built from the code's name
            // keeps every case on its own key.
            CloudXAdService(adUnits = service.adUnits, networks = networks).use {
                CXDebugConfig.initServer = CXInitServer.Custom(it.initUrl)
                assertEquals(code, initialize("key-${code.name}").second?.code)
            }
        }
    }

    @Test
    fun aServerErrorIsRetriedAndTheCachedConfigServesFirstThenRefreshes() {
        // Counts only the init requests that had a non-empty body.
        val posts = { service.bodies("/sdk/init").count { it.isNotEmpty() } }
        // With one failure queued, init still succeeds, after two posts: the failed one and its
        // retry.
        service.failNextInits = 1
        assertEquals(null, initialize("key-cached").second)
        assertEquals(2, posts())

        // The second init is served by the config cached by the first, then refreshed behind.
        CloudX.deinitialize()
        assertEquals("key-cached", initialize("key-cached").first?.appKey)
        // resolvedFromCache confirms that this answer came from the config cached by the first
        // init.
        assertTrue(CXSdk.instance.sdkContext!!.configService.resolvedFromCache)
        val deadline = System.currentTimeMillis() + 10_000
        // The refresh runs after the answer is given, so the test waits up to 10 s for the third
        // post.
        while (posts() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(3, posts())

        // Without the server, the cache still serves.
        CloudX.deinitialize()
        service.close()
        assertEquals("key-cached", initialize("key-cached").first?.appKey)
    }

    /**
     * Returns configuration to null on success, or null to error on failure. The loop idles the
     * main looper until a callback fills answer or 20 s pass, after which checkNotNull fails and
     * names the key.
     */
    private fun initialize(key: String): Pair<CloudXInitializationConfiguration?, CloudXError?> {
        var answer: Pair<CloudXInitializationConfiguration?, CloudXError?>? = null
        CloudX.initialize(RuntimeEnvironment.getApplication(), CloudXInitializationConfiguration(key), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXInitializationConfiguration) {
                answer = configuration to null
            }

            override fun onInitializationFailed(error: CloudXError) {
                answer = null to error
            }
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return checkNotNull(answer) { "no answer for key '$key'" }
    }
}
