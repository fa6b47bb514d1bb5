/*
 * Builds a setAndroidIdData RPC request carrying an Android ID; the constructor throws
 * IllegalArgumentException if the ID is empty.
 */
package com.appsflyer.pluginbridge.model

data class SetAndroidIdDataRequest(
    val androidId: String,
) : RpcRequest() {
    private val methodName = "setAndroidIdData"

    init {
        require(androidId.isNotEmpty()) { "androidId cannot be empty" }
    }

    override fun getMethodName(): String {
        return methodName
    }
}
