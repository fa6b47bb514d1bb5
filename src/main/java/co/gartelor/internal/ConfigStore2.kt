package co.gartelor.internal

import co.gartelor.sdk.api.GartelorLogger
import java.io.File

internal class ConfigStore2(file: File, logger: GartelorLogger) {
    /**
     * The default TrackingEventsListDto() is the value JsonFileStore is given as its fallback.
     */
    private val store =
        JsonFileStore(
            file = file,
            serializer =
                co.gartelor.internal.TrackingEventsListDto
                    .serializer(),
            default = co.gartelor.internal.TrackingEventsListDto(),
            logger = logger,
        )

    /**
     * The block sees the stored TrackingEventsListDto; its result is wrapped in Result.
     */
    suspend fun <R> read(block: (co.gartelor.internal.TrackingEventsListDto) -> R): Result<R> = store.updateWith(block)
}
