package io.cloudx.sdk.internal.rustcore.wire

/** Source of an ad's markup; the wire code is the variant name verbatim. */
internal enum class AdmSource(val code: String) {
    /**
     * Renaming a constant needs the same change to its code.
     */
    Adm("Adm"),
    AdapterPayload("AdapterPayload"),
    SignalData("SignalData"),
    Missing("Missing");
}
