/*
 * Suspends the caller until the AdServices AppSetIdManager reports an AppSet ID, handing the
 * outcome to an AppSetIdReceiver bound to the coroutine's continuation.
 */
package co.gartelor.internal

import android.adservices.appsetid.AppSetIdManager
import android.content.Context

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Requests the AppSet ID from the AdServices [AppSetIdManager].
 */
internal class AppSetIdLambda(private val context: Context) {
  suspend operator fun invoke(): Any? = suspendCancellableCoroutine { continuation ->
    AppSetIdManager.get(context).getAppSetId(AdServicesIdResolver.directExecutor, AppSetIdReceiver(continuation))
  }
}
