/*
 * Pairs an Activity with a ResumeHook. The Activity's class is kept directly, but the Activity
 * itself is held only through a WeakReference.
 */
package co.gartelor.internal;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ActivityReference {
    public final ResumeHook callbacks;
    public final Class activityClass;
    public final WeakReference activityRef;

    public ActivityReference(Activity activity, ResumeHook callbacks) {
        this.callbacks = callbacks;
        this.activityClass = activity.getClass();
        // The weak reference does not stop the Activity being garbage collected, so get() may
        // later return null.
        this.activityRef = new WeakReference(activity);
    }
}
