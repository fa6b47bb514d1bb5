/*
 * Ties an InAppScreenDialog to the Activity that owns it. The paused, resumed and destroyed
 * callbacks ignore any Activity other than the dialog's ownerActivity, and the remaining callbacks
 * do nothing. Pause and resume are forwarded to the dialog's WebView when one exists. If the owner
 * is destroyed for good, the dialog is dismissed with a Cancelled result. If it is destroyed for a
 * configuration change, the dialog is torn down and reports NeedsRecreate through onResult.
 */
package co.gartelor.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;

import co.gartelor.sdk.api.GartelorInAppScreenResult;
import co.gartelor.sdk.api.GartelorLogger;
import co.gartelor.sdk.api.GartelorLoggerKt;

public final class HostActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public final InAppScreenDialog host;

    public HostActivityCallbacks(InAppScreenDialog dialog) {
        this.host = dialog;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        // The comparison is by reference, so only the exact owner instance passes this check.
        if (activity != this.host.ownerActivity) {
            return;
        }
        // isChangingConfigurations is false when the Activity is finishing for good rather than
        // being recreated, so the screen is cancelled instead of rebuilt.
        if (!activity.isChangingConfigurations()) {
            GartelorLogger gartelorLogger = this.host.logger;
            StringBuilder stringBuilder = new StringBuilder("Host Activity destroyed while ");
            stringBuilder.append(this.host.screen);
            stringBuilder.append(" was open");
            GartelorLoggerKt.debug(gartelorLogger, "Gartelor.WebView", stringBuilder.toString());
            this.host.dismissWithResult(GartelorInAppScreenResult.Cancelled.INSTANCE);
            return;
        }
        GartelorLogger gartelorLogger2 = this.host.logger;
        StringBuilder stringBuilder2 = new StringBuilder("Host Activity recreating for a configuration change - ");
        stringBuilder2.append(this.host.screen);
        stringBuilder2.append(" will be rebuilt");
        GartelorLoggerKt.debug(gartelorLogger2, "Gartelor.WebView", stringBuilder2.toString());
        InAppScreenDialog dialog = this.host;
        // These flags stop a second teardown; both are set before any teardown step, so a
        // re-entrant call returns here.
        if (dialog.dismissing || dialog.finished) {
            return;
        }
        dialog.dismissing = true;
        dialog.finished = true;
        dialog.unregisterLifecycle();
        // Errors from dismiss are ignored so that the WebViews are still destroyed and the result
        // is still delivered.
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
            // failures while dismissing are ignored
        }
        dialog.destroyWebViews();
        // The dialog's shown flag is passed as pageLoaded, telling the result handler whether the
        // page had been shown before the rebuild.
        dialog.onResult.invoke(new NeedsRecreate(dialog.shown));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        if (activity != this.host.ownerActivity) {
            return;
        }
        // A null webView is skipped; otherwise its onPause follows the host Activity's pause, and
        // onResume below mirrors it.
        WebView webView = this.host.webView;
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        if (activity != this.host.ownerActivity) {
            return;
        }
        WebView webView = this.host.webView;
        if (webView != null) {
            webView.onResume();
        }
    }
}
