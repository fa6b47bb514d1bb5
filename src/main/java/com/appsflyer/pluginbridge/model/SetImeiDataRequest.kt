/*
 * Wraps an IMEI in a setImeiData RPC request; an empty IMEI makes construction throw
 * IllegalArgumentException.
 */
package com.appsflyer.pluginbridge.model

data class SetImeiDataRequest(
    val imei: String,
) : RpcRequest() {
    private val methodName = "setImeiData"

    init {
        require(imei.isNotEmpty()) { "imei cannot be empty" }
    }

    override fun getMethodName(): String {
        return methodName
    }
}
