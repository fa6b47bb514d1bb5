package co.gartelor.internal

import java.net.URLEncoder

/**
 * Requests the queued link-account messages, only those after [afterCursor] when it is set.
 */
internal class LinkMessagesLambda(
    private val repository: SdkStateStore,
    private val afterCursor: String?,
) {
    suspend operator fun invoke(): Result<MessagesBatch> {
        // The cursor is URL-encoded so reserved characters survive in the query; with no cursor
        // the path has no query string at all.
        val encoded = afterCursor?.let { URLEncoder.encode(it, "UTF-8") }
        val query = encoded?.let { "?after=$it" } ?: ""
        return suspendRunCatching {
            repository.messageStore.request("/link-account/messages$query", { SyncEventParser(repository)(it as String) }) as MessagesBatch
        }
    }
}
