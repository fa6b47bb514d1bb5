package io.cloudx.sdk.internal.nefta

import org.json.JSONObject

/**
 * The Nefta integration: user insights added to bid requests. This build bundles no Nefta SDK, so
 * the service is [NoOp] and adds nothing.
 */
internal open class CXNeftaService {
    /** Extras for the bid request's `ext`, or null. */
    open fun bidRequestExtras(): JSONObject? = null

    companion object {
        val NoOp = CXNeftaService()

        fun getInstance(): CXNeftaService = NoOp
    }
}
