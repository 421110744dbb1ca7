// Stand-in for the media SDK's native adapter, called by the native stand-in (stubs/jni) for each
// native of com.quasaza.wasabi.media.jni.MediaAdapter. Without a DRM engine it only decides who
// plays a source: the player itself (ONLY_NATIVE_DRM) or the playlist proxy.
package com.quasaza.wasabi.media.engine;

import com.quasaza.wasabi.ErrorCodeException;
import com.quasaza.wasabi.media.MediaAdapter;
import com.quasaza.wasabi.media.PlaylistProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AdapterEngine {
    private static final int INVALID_HANDLE = -100401;

    private static final Map<Long, MediaAdapter.Config> adapters = new HashMap<>();
    private static long nextHandle = 1;

    public static synchronized int open(MediaAdapter.Config config, long[] handle) {
        handle[0] = nextHandle++;
        adapters.put(handle[0], Objects.requireNonNull(config, "config"));
        return 0;
    }

    public static synchronized int adapt(long handle, MediaAdapter.Params params, PlaylistProxy playlistProxy,
            Boolean[] result, MediaAdapter.PlaybackInfo[] outPlaybackInfo) {
        MediaAdapter.Config config = adapters.get(handle);
        if (config == null) {
            return INVALID_HANDLE;
        }
        MediaAdapter.PlaybackInfo info = new MediaAdapter.PlaybackInfo();
        info.tokenUrl = Objects.requireNonNull(params.tokenUrl, "tokenUrl");
        String source = Objects.requireNonNull(params.mediaSource, "mediaSource");
        result[0] = config.drmType != MediaAdapter.DrmType.ONLY_NATIVE_DRM;
        try {
            info.contentUrl = result[0] ? playlistProxy.makeUrl(source, params.mediaSourceType, params.mediaSourceParams) : source;
        } catch (ErrorCodeException e) {
            return e.getErrorCode();
        }
        outPlaybackInfo[0] = info;
        return 0;
    }

    public static synchronized int close(long handle) {
        return adapters.remove(handle) != null ? 0 : INVALID_HANDLE;
    }
}
