/*
 * Consumes the wrapper's events for one show attempt, maps each through the manager and applies
 * its effects on listeners, telemetry and shared state. The `Ref` flags and deferreds are shared
 * with the caller and with the helpers it is given: `displayed`, `impressed` and the wrapper's own
 * impression flag together decide whether the ad was ever seen. `terminalHandled` lets only the
 * first terminal path (dismiss, display failure or dead ad) run. The display-failure branch
 * completes `done` itself. Dismiss and dead-ad handling receive `done` through `closeShow` and
 * `endDead`.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Collects the wrapper's event flow for one show attempt, maps each event through
 * [FullscreenAdManager.tryHandleCurrentEvent] and reacts to the result. Never returns on its own;
 * cancel the calling job to stop it.
 */
@Suppress("LongParameterList", "UNCHECKED_CAST")
internal suspend fun <Wrapper : FullscreenAdWrapper<WrapperEvent>, WrapperEvent> collectFullscreenAdEvents(
  wrapper: Wrapper,
  manager: FullscreenAdManager<Wrapper, WrapperEvent>,
  displayed: CompletableDeferred<Unit>,
  loadedAd: LoadedAd,
  onSeen: (() -> Unit)?,
  adActivityLeftBeforeShow: Ref.BooleanRef,
  terminalHandled: Ref.BooleanRef,
  impressed: Ref.BooleanRef,
  activity: Activity,
  done: CompletableDeferred<Unit>,
  stallJob: Ref.ObjectRef<Job?>,
  scope: CoroutineScope,
  stallMs: Long,
  showAd: CloudXAd,
  recoverable: Boolean,
  recoveryOffByCache: Boolean,
  end: Ref.ObjectRef<Job?>,
) {
  wrapper.event.collect { event ->
    when (val shared = manager.tryHandleCurrentEvent(event)) {
      is FullscreenAdEvent.Show -> {
        // `complete` returns false on a second call, so a repeated Show event leaves `displayed`
        // as it is.
        displayed.complete(Unit)
        manager.showDisplayed = true
        manager.markExpiredShown(loadedAd)
        onSeen?.invoke()
        manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName)
        manager.recordAdapterVisible(loadedAd.telemetry)
        manager.listener?.onAdDisplayed(shared.ad)
        AdQualityGateHolder.notifyDisplayed(loadedAd.wrapper)
        // The host activity already left before the ad was displayed: start the stall grace timer.
        if (adActivityLeftBeforeShow.element) {
          // The same `terminalHandled` and `done` are passed in, so a grace timeout and a later
          // Hide or Error cannot both finish the show.
          armStallGrace(stallJob, terminalHandled, scope, stallMs, manager, loadedAd, done, showAd)
        }
      }

      is FullscreenAdEvent.Click -> {
        manager.listener?.onAdClicked(shared.ad)
        AdQualityGateHolder.notifyClicked(loadedAd.wrapper)
      }

      is FullscreenAdEvent.Hide -> {
        // Setting the flag before `closeShow` means a Hide after an Error, or a second Hide, is
        // ignored.
        if (!terminalHandled.element) {
          terminalHandled.element = true
          closeShow(
            manager,
            loadedAd,
            done,
            "user_dismiss",
            { shared.ad },
            {
              // A deferred expiry loss is reported only when none of the three visibility signals
              // fired: no Show, no Impression event, no wrapper impression.
              if (!displayed.isCompleted && !impressed.element &&
                !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression
              ) {
                manager.reportDeferredExpiryLoss(loadedAd)
              }
            },
          )
        }
      }

      is FullscreenAdEvent.RevenuePaid -> {
        // Auction fills go to `dispatch`, externally mediated fills go to `dispatchToAdListener`.
        when (loadedAd.origin) {
          AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(shared.ad, manager.revenueListener)
          AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(shared.ad, manager.revenueListener)
        }
      }

      is FullscreenAdEvent.Impression -> {
        // Impression marks the ad as seen like Show does, but it neither completes `displayed` nor
        // calls `onAdDisplayed`.
        impressed.element = true
        manager.showDisplayed = true
        manager.markExpiredShown(loadedAd)
        onSeen?.invoke()
        manager.coordinator.onImpression(
          shared.ad.networkName,
          manager.liveSettingsReader().preloadConfig,
        )
      }

      is FullscreenAdEvent.Error -> {
        // `unseen` is read before `terminalHandled` changes, and the dead-ad check only runs while
        // no terminal path has run yet.
        val unseen = !displayed.isCompleted && !impressed.element &&
          !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression
        // A dead ad the network can be blamed for ends through the dead-ad path.
        if (!terminalHandled.element && unseen) {
          if (DeadAdClassifier.isDeadAdError(
              shared.error,
              manager.pastEnforcedDeadline(loadedAd.wrapper as Wrapper),
            ) &&
            DeadAdClassifier.networkCanBeBlamed(activity, manager.appInForeground())
          ) {
            endDead(
              terminalHandled,
              manager,
              loadedAd,
              recoverable,
              recoveryOffByCache,
              end,
              done,
              shared.ad,
              shared.error,
              chainEnded = true,
            )
            // This returns from the lambda for this event only, so collection goes on and the
            // generic failure handling below is skipped.
            return@collect
          }
        }
        if (!terminalHandled.element) {
          terminalHandled.element = true
          // For example, an ADAPTER_AD_EXPIRED error on an unseen wrapper with a deadline reports
          // both a past-deadline expiry and, at the next check, a deferred expiry loss.
          if (shared.error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED &&
            (loadedAd.wrapper as FullscreenAdWrapper<*>).deadline != null &&
            !displayed.isCompleted && !impressed.element &&
            !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression
          ) {
            manager.reportExpiry(loadedAd, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
          }
          if (!displayed.isCompleted && !impressed.element &&
            !(loadedAd.wrapper as TransferableFillWrapper).didFireImpression
          ) {
            manager.reportDeferredExpiryLoss(loadedAd)
          }
          // The loaded ad is destroyed and the failure telemetry recorded before the listener
          // hears of it. `done` is completed last.
          manager.destroyLastLoadedAd()
          manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, shared.error)
          manager.recordAdapterClose("show_failure")
          manager.listener?.onAdDisplayFailed(shared.ad, shared.error)
          done.complete(Unit)
        }
      }

      // A null result means the manager did not map the event, so it is dropped.
      null -> {}
    }
  }
}
