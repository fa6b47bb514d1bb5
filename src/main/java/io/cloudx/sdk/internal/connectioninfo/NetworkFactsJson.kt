@file:JvmName("NetworkFactsKt")

package io.cloudx.sdk.internal.connectioninfo

import org.json.JSONObject

/**
 * Writes each resolved field of this [NetworkFactsSnapshot] into [header].
 * An unresolved (null) field is left out, never written as a fabricated value.
 */
fun NetworkFactsSnapshot.putInto(header: JSONObject) {
    // put replaces any existing value under the same key, while a null field leaves whatever the
    // header already holds.
    rawConnectionType?.let { header.put("rawConnectionType", it) }
    networkAvailable?.let { header.put("networkAvailable", it) }
    networkBlocked?.let { header.put("networkBlocked", it) }
    dataSaver?.let { header.put("dataSaver", it) }
    metered?.let { header.put("metered", it) }
}
