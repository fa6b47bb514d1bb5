// Stand-in for the rewards SDK's backend (the link API), which is not rebuilt: a plain HTTP server on
// 127.0.0.1 that lets the SDK's code run in the example host and the tests.
package standin.gartelor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the rewards SDK's backend (the link API, `GartelorBackend.custom(url)` points the
 * SDK at it): an HTTP server on 127.0.0.1 on a free port that serves the endpoints the SDK calls
 * from the state it holds. Each device (known by the identifier headers the SDK sends) has an
 * account that starts eligible; the linking page's button (`POST /link/complete`) links it. Messages
 * queued for an account are served after the cursor the SDK sends; tracking events posted to
 * `/events/` are recorded.
 */
class RewardsBackend(private val integrationKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The backend URL the SDK is given: scheme, host and port. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    @Volatile var linkingStrategy = "system_browser"
    @Volatile var pollingIntervalSeconds: Int? = null
    @Volatile var disabledFeatures: List<String>? = null

    /** Accounts seen from now on start linked (as if linked on an earlier install). */
    @Volatile var startLinked = false

    /** While set, every link API request is answered with this status code. */
    @Volatile var failWith: Int? = null

    class Account(val device: String) {
        @Volatile var status = "eligible"
        @Volatile var reason: String? = null
        @Volatile var linkedAt: String? = null
        val messages = CopyOnWriteArrayList<JsonObject>()
    }

    val accounts = ConcurrentHashMap<String, Account>()

    /** Tracking events received on /events/, in order. */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** Each request as "METHOD path?query". */
    val requests = CopyOnWriteArrayList<String>()

    private var messageIds = 0

    init {
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { respond(exchange, 500, "{}") } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The only account, once the SDK has asked for its state. */
    fun account(): Account? = accounts.values.firstOrNull()

    /** Queues a message of [type] for [account] with a new id and the current timestamp. */
    fun queue(account: Account, type: String, fields: JsonObject): JsonObject {
        val message = JsonObject(
            mapOf(
                "type" to JsonPrimitive(type),
                "id" to JsonPrimitive("m${++messageIds}"),
                "timestamp" to JsonPrimitive(now()),
            ) + fields,
        )
        account.messages += message
        return message
    }

    private fun now() = Instant.now().toString()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
        requests += "${exchange.requestMethod} $path" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        val api = "/fc-link-api/v1"
        if (path.startsWith(api)) {
            failWith?.let { return respond(exchange, it, """{"message":"unavailable"}""") }
            val key = query["integrationKey"] ?: exchange.requestHeaders.getFirst("X-Integration-Key")
            if (key != integrationKey) return respond(exchange, 403, """{"message":"unknown integration key"}""")
        }
        when (path.removePrefix(api)) {
            "/link-account/config" -> respond(exchange, 200, config().toString())
            "/link-account/state" -> respond(exchange, 200, state(accountOf(exchange)).toString())
            "/link-account/messages" -> {
                val account = accountOf(exchange)
                if (account.status != "linked") return respond(exchange, 403, """{"message":"account not linked"}""")
                val after = query["after"]?.toIntOrNull() ?: 0
                val batch = account.messages.drop(after)
                respond(exchange, 200, buildJsonObject {
                    putJsonArray("messages") { batch.forEach { add(it) } }
                    put("next", account.messages.size.toString())
                }.toString())
            }
            "/events/" -> {
                Json.parseToJsonElement(body).jsonObject["events"]?.jsonArray?.forEach { events += it.jsonObject }
                respond(exchange, 200, "{}")
            }
            // The web pages the in-app screen or the browser shows.
            "/link" -> page(exchange, "Link your account", query["device"])
            "/reward-hub", "/offer" -> page(exchange, path.removePrefix("/"), null)
            "/link/complete" -> {
                link(accounts[query["device"]] ?: return respond(exchange, 404, "{}"))
                respond(exchange, 200, "{}")
            }
            else -> respond(exchange, 404, "{}")
        }
    }

    private fun link(account: Account) {
        account.status = "linked"
        account.reason = null
        account.linkedAt = now()
    }

    private fun config() = buildJsonObject {
        put("linkingStrategy", linkingStrategy)
        putJsonObject("opportunisticIdCollection") {
            put("advertisingIds", true)
            put("vendorIds", true)
        }
        putJsonObject("alid") { put("generate", true) }
        disabledFeatures?.let { list -> putJsonArray("disabledFeatures") { list.forEach { add(JsonPrimitive(it)) } } }
        pollingIntervalSeconds?.let { put("pollingIntervalSeconds", it) }
    }

    /** The device an account belongs to: the first identifier header the SDK sent. */
    private fun accountOf(exchange: HttpExchange): Account {
        val device = listOf("X-Gaid", "X-Asid", "X-Oaid", "X-Adid", "X-Afid", "X-Tjid", "X-Alid")
            .firstNotNullOfOrNull { exchange.requestHeaders.getFirst(it) } ?: "unknown"
        return accounts.getOrPut(device) {
            Account(device).apply { if (startLinked) link(this) }
        }
    }

    private fun state(account: Account) = buildJsonObject {
        put("status", account.status)
        put("generatedAt", now())
        when (account.status) {
            "eligible" -> put("url", "$url/link?device=${account.device}")
            "linked" -> {
                put("linkedAt", account.linkedAt)
                putJsonObject("offer") {
                    put("id", 1)
                    put("token", "offer-${account.device}")
                }
                put("rewardHubUrl", "$url/reward-hub?device=${account.device}")
                put("offerUrl", "$url/offer?device=${account.device}")
            }
            else -> account.reason?.let { put("reason", it) }
        }
    }

    private fun page(exchange: HttpExchange, title: String, device: String?) {
        val form = device?.let { """<form method="post" action="/link/complete?device=$it"><button>Link</button></form>""" }.orEmpty()
        exchange.responseHeaders.add("Content-Type", "text/html")
        respond(exchange, 200, "<html><body><h1>$title</h1>$form</body></html>")
    }

    private fun respond(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
