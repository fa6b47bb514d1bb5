// Stand-in for RpcRequest of AppsFlyer's plug-in bridge (com.appsflyer.pluginbridge), which no
// registry here serves: the base of the RPC request models, each naming the SDK method it calls.
package com.appsflyer.pluginbridge.model

abstract class RpcRequest {
    abstract fun getMethodName(): String
}
