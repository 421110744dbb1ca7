/*
 * Native entry points behind the media MediaAdapter wrapper; each returns an int status the
 * wrapper passes to ErrorCodeException.checkResult, and outputs come back through one-element
 * arrays.
 */
package com.quasaza.wasabi.media.jni;

public class MediaAdapter {
    public static native int open(com.quasaza.wasabi.media.MediaAdapter.Config asset,
            long [] handle);
    public static native int adapt(long handle,
            com.quasaza.wasabi.media.MediaAdapter.Params params,
            com.quasaza.wasabi.media.PlaylistProxy playlistProxy,
            Boolean [] result,
            com.quasaza.wasabi.media.MediaAdapter.PlaybackInfo [] outPlaybackInfo);
    public static native int close(long handle);
}
