/*
 * Single-method interface for opening a screen session; ScreenSessionFactory supplies it as a
 * lambda.
 */
package co.gartelor.internal;

import android.app.Activity;

import co.gartelor.sdk.api.GartelorScreen;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Opens a screen session.
 */
public interface SessionFactory {

    /**
     * Callbacks are raw Kotlin function types: two take no arguments and one takes a single
     * argument.
     */
    GartelorScreenSession create(
            Activity activity,
            GartelorScreen screen,
            String contentId,
            Map requestParams,
            Function0 onSyncLink,
            Function0 onFetchNotifications,
            Function1 onResult
    );
}
