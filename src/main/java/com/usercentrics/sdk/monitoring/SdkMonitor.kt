/*
 * Reports SDK errors, breadcrumbs and tags to Sentry through a client and scopes built here, not
 * through the global Sentry API. initialize must run first with a non-blank DSN. Until then, and
 * after close, every reporting call returns at once. Each reporting call reads the shared scopes
 * under the lock and cleans its input through MonitoringPayloadSanitizer. It then calls Sentry
 * outside the lock and turns a linkage error or exception into a warning log.
 */
package com.usercentrics.sdk.monitoring

import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.IScopes
import io.sentry.Scope
import io.sentry.Scopes
import io.sentry.SentryClient
import io.sentry.SentryEvent
import io.sentry.SentryOptions

internal object SdkMonitor {
    /**
     * Null means either not initialized or closed. Every reporting method checks this and does
     * nothing when it is null.
     */
    private var scopes: IScopes? = null
    private val lock = Any()

    private fun monitorLog(message: String, throwable: Throwable? = null) {
        Log.w("UsercentricsSdkMonitor", message, throwable)
    }

    fun initialize(dsn: String, release: String, environment: String, sampleRate: Double) {
        synchronized(lock) {
            // A second call is ignored while scopes is set, so the first DSN, release and sample
            // rate stay until close. A blank DSN leaves monitoring off.
            if (scopes != null || dsn.isBlank()) return
            try {
                val options = SentryOptions().apply {
                    this.dsn = dsn
                    this.release = release
                    this.environment = environment
                    this.sampleRate = sampleRate
                    this.isDebug = false
                    isSendDefaultPii = false
                    // Removes the user, request and server name from every event this client
                    // sends, before the event leaves the process.
                    beforeSend = SentryOptions.BeforeSendCallback { event: SentryEvent, _ ->
                        scrubOutboundEvent(event)
                        event
                    }
                }
                val client = SentryClient(options)
                // Built from new Scope objects and bound to this client, so captured events go to
                // the DSN given here.
                val sdkScopes = Scopes(
                    Scope(options),
                    Scope(options),
                    Scope(options),
                    "usercentrics-sdk-monitor",
                ).apply {
                    bindClient(client)
                }
                scopes = sdkScopes
            } catch (e: LinkageError) {
                scopes = null
                monitorLog("initialize degraded to no-op", e)
            } catch (e: Exception) {
                scopes = null
                monitorLog("initialize degraded to no-op", e)
            }
        }
    }

    private fun scrubOutboundEvent(event: SentryEvent) {
        event.user = null
        event.request = null
        event.serverName = null
    }

    fun captureException(throwable: Throwable, context: Map<String, String>) {
        // A VirtualMachineError, such as OutOfMemoryError, is dropped before any other work.
        if (throwable is VirtualMachineError) return
        // Only the read of the reference is locked. The Sentry call below runs outside the lock.
        val sdkScopes = synchronized(lock) { scopes } ?: return
        val safeContext = MonitoringPayloadSanitizer.sanitizeTags(context)
        try {
            if (safeContext.isNotEmpty()) {
                // These tags go only to this event's scope through the callback. The persistent
                // scope that setTag writes is left unchanged.
                sdkScopes.captureException(throwable) { scope ->
                    safeContext.forEach { (key, value) -> scope.setTag(key, value) }
                }
            } else {
                sdkScopes.captureException(throwable)
            }
        } catch (e: LinkageError) {
            monitorLog("captureException degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("captureException degraded to no-op", e)
        }
    }

    fun addBreadcrumb(message: String, category: String) {
        val sdkScopes = synchronized(lock) { scopes } ?: return
        val breadcrumb = Breadcrumb().apply {
            this.message = MonitoringPayloadSanitizer.sanitizeBreadcrumbMessage(message)
            this.category = category
        }
        try {
            sdkScopes.addBreadcrumb(breadcrumb)
        } catch (e: LinkageError) {
            monitorLog("addBreadcrumb degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("addBreadcrumb degraded to no-op", e)
        }
    }

    fun setTag(key: String, value: String) {
        val sdkScopes = synchronized(lock) { scopes } ?: return
        val safeValue = MonitoringPayloadSanitizer.sanitizeTag(key, value)
        try {
            // configureScope writes to the persistent scope, so the tag applies to every later
            // event until close.
            sdkScopes.configureScope { scope -> scope.setTag(key, safeValue) }
        } catch (e: LinkageError) {
            monitorLog("setTag degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("setTag degraded to no-op", e)
        }
    }

    fun captureAndFlush(throwable: Throwable, context: Map<String, String>, timeoutMillis: Long) {
        if (throwable is VirtualMachineError) return
        val sdkScopes = synchronized(lock) { scopes } ?: return
        // captureException repeats the checks and handles its own failures. flush then waits up to
        // timeoutMillis, such as 3000, for queued events to be sent.
        captureException(throwable, context)
        try {
            sdkScopes.flush(timeoutMillis)
        } catch (e: LinkageError) {
            monitorLog("flush degraded to no-op", e)
        } catch (e: Exception) {
            monitorLog("flush degraded to no-op", e)
        }
    }

    fun close() {
        synchronized(lock) {
            try {
                scopes?.close()
            } catch (e: LinkageError) {
                monitorLog("close degraded to no-op", e)
            } catch (e: Exception) {
                monitorLog("close degraded to no-op", e)
            } finally {
                // scopes is cleared in finally, so a failed close still turns monitoring off and
                // lets initialize run again.
                scopes = null
            }
        }
    }

    internal fun sampleRateForTesting(): Double? = synchronized(lock) { scopes?.options?.sampleRate }

    /**
     * Sets scopes directly, skipping initialize and its DSN check.
     */
    internal fun setHubForTesting(testHub: IScopes?) {
        synchronized(lock) { scopes = testHub }
    }

    fun isInitializedForTesting(): Boolean = synchronized(lock) { scopes != null }
}
