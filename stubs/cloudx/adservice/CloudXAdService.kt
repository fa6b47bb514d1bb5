// Stand-in for CloudX's ad service (init/config, auction, telemetry), which is not rebuilt: a plain
// HTTP server on 127.0.0.1 that lets the SDK's code run in the example host and the tests.
package cloudx.adservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for CloudX's ad service, which is not part of this project: an HTTP server on
 * 127.0.0.1 that the example host and the tests start and point CXDebugConfig.initServer at.
 *
 * - `POST /sdk/init`: a config built from [adUnits] and [networks], its endpoints on this server;
 *   401 without an app key, a 204 with `X-CloudX-Status: SDK_DISABLED` when [sdkDisabled], a 503
 *   for the next [failNextInits] requests. An init that asks `testMode` gets `deviceConfig.test` set
 *   to what it asked.
 *   A unit's [AdUnit.loadPlan] and the config's [mediators] (the app's mediators, by name) go in
 *   the config as given, with the orchestration telemetry endpoints.
 * - `POST /auction`: an OpenRTB answer with one bid for the requested ad unit (the first
 *   impression's `tagid`) from the first of [networks]; a 204 no-fill for an unknown unit, no
 *   networks, or [noFill].
 * - `POST /telemetry/<kind>`: recorded in [received] (gzip bodies unpacked).
 */
class CloudXAdService(
    val adUnits: List<AdUnit>,
    val networks: List<String>,
    /** The metric names the config asks for, and how often the SDK sends them. */
    val metrics: List<String> = listOf("SdkInit"),
    val metricsIntervalSeconds: Int = 60,
    /** Each network's initData (its adapter's init server extras), by network name. */
    val initData: Map<String, Map<String, String>> = emptyMap(),
    /** Each network's bid: its adapter's server extras, and its markup where not the stand-in page. */
    val adapterExtras: Map<String, Map<String, String>> = emptyMap(),
    val bidAdm: Map<String, String> = emptyMap(),
    /** The external mediators (the app's) that a load plan's EXTERNAL_MEDIATOR step runs, in order. */
    val mediators: List<String> = emptyList(),
) : AutoCloseable {

    /**
     * An ad unit: [type] is INTERSTITIAL, REWARDED, APP_OPEN, BANNER, MREC or NATIVE; [loadPlan] its
     * load's steps (CLOUDX_AUCTION, EXTERNAL_MEDIATOR), null for the auction alone.
     */
    class AdUnit(
        val id: String,
        val type: String,
        val name: String = id,
        val reward: Pair<String, Int>? = null,
        val loadPlan: List<String>? = null,
    )

    /** One request this server received. */
    class Received(val path: String, val authorization: String?, val body: String)

    @Volatile var sdkDisabled = false
    @Volatile var noFill = false

    /** How many init requests to come are answered 503, as an overloaded server would. */
    @Volatile var failNextInits = 0

    val received: MutableList<Received> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val initUrl: String get() = "$baseUrl/sdk/init"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, e.toString())
            }
        }
        server.start()
    }

    /** The bodies received on [path], oldest first. */
    fun bodies(path: String): List<String> = received.filter { it.path == path }.map { it.body }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val raw = exchange.requestBody.readBytes()
        val body = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
            GZIPInputStream(ByteArrayInputStream(raw)).readBytes()
        } else {
            raw
        }.toString(Charsets.UTF_8)
        val auth = exchange.requestHeaders.getFirst("Authorization")
        received += Received(path, auth, body)
        when {
            exchange.requestMethod == "HEAD" -> respond(exchange, 200, null)
            path == "/sdk/init" -> when {
                auth?.removePrefix("Bearer ")?.isNotBlank() != true -> respond(exchange, 401, "missing app key")
                sdkDisabled -> respond(exchange, 204, null, "X-CloudX-Status" to "SDK_DISABLED")
                failNextInits > 0 -> {
                    failNextInits--
                    respond(exchange, 503, "overloaded")
                }
                else -> respond(exchange, 200, config(runCatching { JSONObject(body) }.getOrNull()?.opt("testMode") as? Boolean).toString())
            }
            path == "/auction" -> auction(exchange, body)
            path.startsWith("/telemetry/") -> respond(exchange, 204, null)
            else -> respond(exchange, 404, "no such endpoint")
        }
    }

    private fun config(testMode: Boolean?): JSONObject = JSONObject().apply {
        put("accountId", "stand-in-account")
        put("configPayload", "stand-in-payload")
        put("auctionEndpointUrl", "$baseUrl/auction")
        for (kind in listOf(
            "Init", "BidReq", "LoadSuccess", "Loss", "Impression", "Click", "Reward", "AdRevenue", "Error",
            "Metrics", "Crash", "Log",
        )) {
            put("sdk${kind}EndpointUrl", "$baseUrl/telemetry/${kind.lowercase()}")
        }
        put("bidders", JSONArray(networks.map { JSONObject().put("network", it).put("initData", JSONObject(initData[it].orEmpty())) }))
        put("adUnits", JSONArray(adUnits.map { unit ->
            JSONObject().put("id", unit.id).put("name", unit.name).put("type", unit.type).apply {
                unit.reward?.let { (label, amount) -> put("reward", JSONObject().put("label", label).put("amount", amount)) }
                unit.loadPlan?.let { put("loadPlan", JSONArray(it)) }
            }
        }))
        put("mediators", JSONArray(mediators))
        for (kind in listOf("OrchestrationStart", "MediatorAttempt", "OrchestratorSelection")) {
            put("sdk${kind}EndpointUrl", "$baseUrl/telemetry/${kind.lowercase()}")
        }
        put("metrics", JSONObject()
            .put("sendIntervalSeconds", metricsIntervalSeconds)
            .put("metrics", JSONObject().apply { metrics.forEach { put(it, JSONObject().put("sampleRate", 1.0)) } }))
        put("deviceConfig", JSONObject().put("cachedInitEnabled", true).putOpt("test", testMode))
        put("serverTimeMs", System.currentTimeMillis())
        put("configRevision", JSONObject().put("version", 1))
    }

    private fun auction(exchange: HttpExchange, body: String) {
        // The ad unit is the first impression's tagid (OpenRTB), or a plain adUnitId.
        val request = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val adUnitId = request.optJSONArray("imp")?.optJSONObject(0)?.optString("tagid")
            ?: request.optString("adUnitId")
        val unit = adUnits.firstOrNull { it.id == adUnitId }
        val network = networks.firstOrNull()
        if (unit == null || network == null || noFill) {
            respond(exchange, 204, null, "X-CloudX-Status" to "NO_FILL")
            return
        }
        val creativeType = if (unit.type == "NATIVE") "NATIVE" else "HTML"
        val bid = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("impid", "1")
            .put("price", 1.0)
            .put("crid", "stand-in-creative")
            .put("adm", bidAdm[network] ?: if (unit.type == "NATIVE") nativeAdm(unit) else "<html><body>stand-in ${unit.type.lowercase()} ad for ${unit.id}</body></html>")
            .put("exp", 3600)
            .put("ext", JSONObject().put("cloudx", JSONObject()
                .put("network", network)
                .put("creativeType", creativeType)
                .put("bidPayload", "bid-${unit.id}")
                .put("adapterExtras", JSONObject(adapterExtras[network].orEmpty()))))
        val response = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("seatbid", JSONArray().put(JSONObject().put("seat", network).put("bid", JSONArray().put(bid))))
            .put("ext", JSONObject().put("cloudx", JSONObject().put("auctionPayload", "auction-${unit.id}")))
        respond(exchange, 200, response.toString())
    }

    /** An OpenRTB native response: title, description, call to action, icon and main image, and a click link. */
    private fun nativeAdm(unit: AdUnit): String = JSONObject().put("native", JSONObject()
        .put("assets", JSONArray()
            .put(JSONObject().put("id", 1).put("title", JSONObject().put("text", "Stand-in native ad for ${unit.id}")))
            .put(JSONObject().put("id", 2).put("data", JSONObject().put("type", 2).put("value", "A native ad from the ad-service stand-in")))
            .put(JSONObject().put("id", 3).put("data", JSONObject().put("type", 12).put("value", "Open")))
            .put(JSONObject().put("id", 4).put("img", JSONObject().put("type", 1).put("url", "$baseUrl/img/icon.png")))
            .put(JSONObject().put("id", 5).put("img", JSONObject().put("type", 3).put("url", "$baseUrl/img/main.png"))))
        .put("link", JSONObject().put("url", "$baseUrl/click/${unit.id}"))).toString()

    private fun respond(exchange: HttpExchange, code: Int, body: String?, vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val bytes = body?.toByteArray() ?: ByteArray(0)
        if (body != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (code == 204 || body == null) -1 else bytes.size.toLong())
        if (body != null && code != 204) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
