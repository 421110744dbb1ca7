/*
 * A Handler that lets an optional static zzg observe messages: sendMessageAtTime reports each
 * message and its time before queuing, and dispatchMessage wraps delivery with calls before, on a
 * throwable, and after.
 */
package com.google.android.gms.internal.firebase_iid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class zze extends Handler {
    private static zzg propagator;

    public zze() {
    }

    public zze(Looper looper) {
        super(looper);
    }

    public zze(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        prepare(msg, uptimeMillis);
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public final void dispatchMessage(Message msg) {
        // Read once into a local so every call for this dispatch goes to the same propagator even
        // if the static field changes meanwhile.
        zzg currentPropagator = propagator;
        if (currentPropagator == null) {
            dispatchMessageTraced(msg);
            return;
        }
        Object token = currentPropagator.zza(this, msg);
        try {
            dispatchMessageTraced(msg);
        } catch (Throwable throwable) {
            currentPropagator.zza(this, throwable, token);
            throw throwable;
        } finally {
            currentPropagator.zza(this, msg, token);
        }
    }

    /**
     * Subclasses override this instead of the final dispatchMessage, so the propagator calls
     * always wrap their handling.
     */
    protected void dispatchMessageTraced(Message msg) {
        super.dispatchMessage(msg);
    }

    private void prepare(Message msg, long when) {
        zzg currentPropagator = propagator;
        if (currentPropagator != null) {
            currentPropagator.zza(this, msg, when);
        }
    }
}
