package io.cloudx.sdk.internal.rustcore.wire

/** Source of an adapter expiry; [code] is its wire string. */
enum class ExpirySource(val code: String) {
    /**
     * Codes differ from constant names, so valueOf cannot parse a wire string.
     */
    TimerElapsed("timer_elapsed"),
    StaleOnReload("stale_on_reload"),
    LoadPastDeadline("load_past_deadline"),
    ShowPastDeadline("show_past_deadline"),
    AdoptionPastDeadline("adoption_past_deadline"),
    DestroyPastDeadline("destroy_past_deadline"),
}
