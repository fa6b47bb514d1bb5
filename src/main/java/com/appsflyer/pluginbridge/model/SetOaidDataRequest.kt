/*
 * Carries an OAID as a setOaidData RPC request; an empty OAID makes the constructor throw
 * IllegalArgumentException.
 */
package com.appsflyer.pluginbridge.model

data class SetOaidDataRequest(
    val oaid: String,
) : RpcRequest() {
    private val methodName = "setOaidData"

    init {
        require(oaid.isNotEmpty()) { "oaid cannot be empty" }
    }

    override fun getMethodName(): String {
        return methodName
    }
}
