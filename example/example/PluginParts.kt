package example

import com.appsflyer.pluginbridge.model.SetAndroidIdDataRequest
import com.appsflyer.pluginbridge.model.SetImeiDataRequest
import com.appsflyer.pluginbridge.model.SetOaidDataRequest
import com.calvolia.rateme.RateMe
import com.calvolia.rateme.RateMeProxy

fun reviewPlugin() {
    println("== review plug-in: RateMe.requestAndLaunchReviewFlow")
    RateMe.requestAndLaunchReviewFlow(object : RateMeProxy {
        override fun OnReviewFlowFinished() = println("RateMeProxy.OnReviewFlowFinished()")
    })
    idle()
}

fun requestModels() {
    println("== request models")
    listOf(
        { SetAndroidIdDataRequest("9774d56d682e549c") },
        { SetImeiDataRequest("490154203237518") },
        { SetOaidDataRequest("") },
    ).forEach { build ->
        println(runCatching { build().let { "$it -> ${it.getMethodName()}" } }.getOrElse { "refused: ${it.message}" })
    }
}
