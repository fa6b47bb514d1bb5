package co.gartelor.internal

/**
 * Returns a copy of the list without any events.
 */
internal object EmptyListLambda : Function1<TrackingEventsListDto, TrackingEventsListDto> {
  /**
   * Only events is replaced, and every other field is carried over by copy.
   */
  override operator fun invoke(p1: TrackingEventsListDto): TrackingEventsListDto =
    p1.copy(events = emptyList())
}
