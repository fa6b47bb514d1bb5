package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Adapter exposing [AuctionConfigSignalSink] over [ConfigStore]: applies config envelopes carried
 * inline on auction responses when [ConfigStore.inSessionConfigApplyEnabled] is `true`.
 *
 * Side effects per response:
 *   - Parse the inline `cloudx_config` envelope via [parseConfigEnvelope].
 *   - On `Present`: parse + [ConfigStore.applyCandidate].
 *   - On `Malformed`: report it via [reportMalformed].
 *   - On `Absent`: do nothing.
 */
internal class AuctionConfigSignalHandler(
    private val store: ConfigStore,
    private val reportMalformed: (String, String?) -> Unit,
    /**
     * Defaults to reading [ConfigStore.inSessionConfigApplyEnabled], but can be overridden directly.
     */
    private val enabled: () -> Boolean = { store.inSessionConfigApplyEnabled },
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AuctionConfigSignal"),
) : AuctionConfigSignalSink {

    /**
     * Sink entry. Hands the body off to [scope] so the caller is not blocked; does nothing when
     * [enabled] returns `false`.
     */
    override fun onAuctionResponse(body: String) {
        // The flag is read once, on the caller's thread, before the hand-off. A body dropped here
        // is never retried. A body already queued still runs even if the flag turns false before
        // [handle] executes.
        if (!enabled()) return
        scope.launch { handle(body) }
    }

    /** Tear down the parser scope. */
    fun cancel() {
        // After this, [onAuctionResponse] still launches into the cancelled scope, but those
        // coroutines never run their body, so later responses are dropped silently.
        scope.cancel()
    }

    /** Hand-off target: parses [body] and dispatches on the envelope result. */
    internal suspend fun handle(body: String) {
        // An empty body is dropped before parsing and is not reported as malformed.
        if (body.isEmpty()) return
        when (val parse = parseConfigEnvelope(body)) {
            is EnvelopeParse.Present -> applyEnvelope(parse)
            is EnvelopeParse.Malformed -> {
                reportMalformed("Config envelope ignored: ${parse.reason}", null)
            }
            // A response with no envelope is the normal case, so it is not reported.
            EnvelopeParse.Absent -> Unit
        }
    }

    /**
     * Decode the resolved-config JSON string off the envelope and forward to [ConfigStore].
     * If decode fails we report malformed and skip apply.
     */
    private suspend fun applyEnvelope(envelope: EnvelopeParse.Present) {
        // On decode failure the store is never touched. The decoder's error message goes to
        // [reportMalformed] as the detail argument.
        when (val decode = jsonToConfig(envelope.configJson)) {
            is CXResult.Success -> {
                // The envelope's JSON is kept verbatim as the config's raw JSON.
                val config = decode.value.copy(rawJson = envelope.configJson)
                store.applyCandidate(
                    candidate = config,
                    revision = envelope.revision,
                    source = ApplySource.AuctionEnvelope,
                )
            }
            is io.cloudx.sdk.internal.util.CXResult.Failure -> {
                reportMalformed("Config envelope ignored: resolved_config_unparseable", decode.error.message)
            }
        }
    }
}
