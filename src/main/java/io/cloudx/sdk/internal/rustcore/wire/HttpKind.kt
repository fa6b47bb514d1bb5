package io.cloudx.sdk.internal.rustcore.wire

/** HTTP request kinds, each with its wire code. */
enum class HttpKind(val code: String) {
    /**
     * Codes are lowercase, and RemoteLog sends "remote_log", so renaming a constant leaves its
     * wire code unchanged.
     */
    Bid("bid"), Arbiter("arbiter"), Config("config"), Nefta("nefta"),
    Crash("crash"), Metrics("metrics"), RemoteLog("remote_log"),
}
