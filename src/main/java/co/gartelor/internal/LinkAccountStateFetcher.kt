package co.gartelor.internal

class LinkAccountStateFetcher(
    private val raw: SuspendRunner,
) {
    /**
     * Result of this request, parsed by LinkAccountStateParser.
     */
    suspend operator fun invoke(): LinkAccountState =
        raw.source.request(
            "/link-account/state",
            LinkAccountStateParser,
        )
}
