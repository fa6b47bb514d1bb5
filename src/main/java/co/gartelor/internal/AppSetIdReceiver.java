package co.gartelor.internal;

import android.adservices.appsetid.AppSetId;
import android.os.OutcomeReceiver;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Resumes a CancellableContinuation with the App Set ID. On failure, or when the id is
 * blank, resumes with null instead of throwing.
 */
public final class AppSetIdReceiver implements OutcomeReceiver<AppSetId, Exception> {
    public final CancellableContinuation continuation;

    public AppSetIdReceiver(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    /**
     * A blank id, or an exception from getId, is reported as null.
     */
    @Override
    public void onResult(AppSetId result) {
        result.getClass();
        String id;
        try {
            String id2 = result.getId();
            id = (id2 == null || StringsKt.isBlank(id2)) ? null : id2;
        } catch (Throwable e) {
            id = null;
        }
        // Resuming only while active avoids a second resume. Any exception from resumeWith is
        // swallowed so the callback never throws.
        if (this.continuation.isActive()) {
            try {
                // A successful Result is passed as the bare value.
                this.continuation.resumeWith(id);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The error itself is dropped, and callers see null just as for a blank id.
     */
    @Override
    public void onError(Exception e) {
        e.getClass();
        if (this.continuation.isActive()) {
            try {
                this.continuation.resumeWith(null);
            } catch (Throwable ignored) {
            }
        }
    }
}
