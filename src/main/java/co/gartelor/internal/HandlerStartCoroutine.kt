package co.gartelor.internal

class HandlerStartCoroutine(private val handler: SdkCore) {
    suspend operator fun invoke() {
        // Suspends until refreshIfChanged returns.
        handler.refreshIfChanged()
    }
}
