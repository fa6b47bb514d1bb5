/*
 * Keeps a TrackingEventsListDto in a JSON file through JsonFileStore, with a default-constructed
 * TrackingEventsListDto as its default value.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorLogger
import java.io.File

internal class TrackingEventsStore(file: File, logger: GartelorLogger) {
    internal val fileStore =
        JsonFileStore(
            file = file,
            serializer =
                co.gartelor.internal.TrackingEventsListDto
                    .serializer(),
            defaultValue = co.gartelor.internal.TrackingEventsListDto(),
            logger = logger,
        )

    /**
     * Passes block straight to fileStore.updateWith and returns that Result unchanged.
     */
    suspend fun read(block: (co.gartelor.internal.TrackingEventsListDto) -> co.gartelor.internal.TrackingEventsListDto): Result<co.gartelor.internal.TrackingEventsListDto> = fileStore.updateWith(block)
}
