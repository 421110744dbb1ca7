// Stand-in for Play services' zzg: the hooks that zze calls around sending and handling a message.
// Nothing can set zze's field of this type, so nothing implements it.
package com.google.android.gms.internal.firebase_iid;

import android.os.Message;

public interface zzg {
    /**
     * Before a message is queued for the given time.
     */
    void zza(zze handler, Message msg, long when);

    /**
     * Before a message is handled; the token goes to the calls that follow.
     */
    Object zza(zze handler, Message msg);

    /**
     * When handling a message failed.
     */
    void zza(zze handler, Throwable throwable, Object token);

    /**
     * After a message is handled.
     */
    void zza(zze handler, Message msg, Object token);
}
