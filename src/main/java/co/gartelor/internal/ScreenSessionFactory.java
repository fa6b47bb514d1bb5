/*
 * Builds a SessionFactory lambda that captures the logger and host allowlist, so callers pass only
 * the per-screen arguments. Each create call on that lambda forwards to createSession, which
 * checks the arguments for null and returns a new InAppScreenDialog as the session. The logger is
 * checked once when the factory is made, not on each call.
 */
package co.gartelor.internal;

import android.app.Activity;

import co.gartelor.sdk.api.GartelorLogger;
import co.gartelor.sdk.api.GartelorScreen;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Creates the factory that opens screen sessions.
 */
public final class ScreenSessionFactory {
    public static SessionFactory createFactory(GartelorLogger logger, HostAllowlist hosts) {
        logger.getClass();
        return (ctx, screen, contentId, requestParams, onSyncLink, onFetchNotifications, onResult) ->
                ScreenSessionFactory.createSession(hosts, logger, ctx, screen, contentId, requestParams, onSyncLink, onFetchNotifications, onResult);
    }

    public static GartelorScreenSession createSession(HostAllowlist hosts, GartelorLogger logger, Activity activity,
            GartelorScreen screen, String contentId, Map requestParams, Function0 onSyncLink, Function0 onFetchNotifications,
            Function1 onResult) {
        // These getClass calls fail fast with NullPointerException on any null argument before the
        // dialog is built; hosts is not checked here.
        activity.getClass();
        screen.getClass();
        contentId.getClass();
        requestParams.getClass();
        onSyncLink.getClass();
        onFetchNotifications.getClass();
        onResult.getClass();
        return new InAppScreenDialog(hosts, logger, activity, screen, contentId, requestParams, onSyncLink, onFetchNotifications,
                onResult);
    }
}
