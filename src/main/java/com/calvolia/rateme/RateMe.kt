/*
 * Asks the Play In-App Review API for a review flow on the current Unity activity and, if one is
 * granted, launches it. The two tasks run in sequence: requestReviewFlow completes first, its
 * ReviewInfo feeds launchReviewFlow, and that flow's completion ends the sequence. Each exit path
 * calls OnReviewFlowFinished on the supplied proxy once, so the caller can resume. These paths are
 * a failed request, an exception from launching, and completion of the flow with any outcome.
 */
package com.calvolia.rateme

import android.util.Log
import com.coredian.UnityApi
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory

object RateMe {

    private val TAG = "RateMe"

    @JvmStatic
    fun requestAndLaunchReviewFlow(rateMeProxy: RateMeProxy) {
        val activity = UnityApi.getCurrentActivity()
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                val flow: Task<Void>
                try {
                    // launchReviewFlow can throw synchronously. Without this catch the exception
                    // would escape the listener, and OnReviewFlowFinished would never be called.
                    flow = manager.launchReviewFlow(activity, reviewInfo)
                } catch (e: RuntimeException) {
                    Log.e(TAG, "RateMe :: RateMe.requestAndLaunchReviewFlow :: launchReviewFlow failed exception=${e.javaClass.name} message=${e.message}")
                    rateMeProxy.OnReviewFlowFinished()
                    return@addOnCompleteListener
                }
                flow.addOnCompleteListener {
                    // The flow has finished; no matter the result, we continue.
                    if(!it.isSuccessful) {
                        Log.e(TAG, "RateMe :: RateMe.requestAndLaunchReviewFlow :: review flow failed exception=${it.exception?.javaClass?.name} message=${it.exception?.message}")
                    }
                    // Reached on both success and failure, so the proxy gets the same signal
                    // either way and cannot tell them apart.
                    rateMeProxy.OnReviewFlowFinished()
                }
            } else {
                // There was some problem, log the error.
                if(task.exception is ReviewException) {
                    // A ReviewException carries a Play error code, which is logged in place of the
                    // exception message.
                    val reviewException = task.exception as ReviewException
                    val errorCode = reviewException.errorCode
                    Log.e(TAG, "RateMe :: RateMe.requestAndLaunchReviewFlow :: requestReviewFlow failed errorCode=$errorCode")
                } else {
                    // Falls back to fixed text when the exception or its message is null.
                    val errorMessage = task.exception?.message ?: "Unknown error occurred"
                    Log.e(TAG, "RateMe :: RateMe.requestAndLaunchReviewFlow :: requestReviewFlow failed exception=${task.exception?.javaClass?.name} message=${errorMessage}")
                }
                rateMeProxy.OnReviewFlowFinished()
            }
        }
    }

}
