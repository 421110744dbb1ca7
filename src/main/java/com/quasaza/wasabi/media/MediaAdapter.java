package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;

import java.util.EnumSet;

public class MediaAdapter {

    public enum DrmType { PREFER_NATIVE_DRM, ONLY_NATIVE_DRM, ONLY_MARLIN_DRM };
    public enum LicenseType { STREAMING_LICENSE, PERSISTENT_LICENSE };

    /**
     * Configuration required for Media Adapter.
     */
    public static class Config {

        /**
         * DRM type preference.
         */
        public DrmType drmType;

        /**
         * Type of license to use.
         */
        public LicenseType licenseType;
    }

    /**
     * Parameters required to adapt media.
     */
    public static class Params {
        /**
         * Required. The URL to retrieve and evaluate a content token to be used for DRM license
         * acquisition.
         */
        public String tokenUrl;

        /**
         * Required. The reference to the source of the media (i.e. full path to media file
         * or streaming server address).
         */
        public String mediaSource;

        /**
         * Required. Defines a kind of media player for adaptation.
         */
        public PlaylistProxy.MediaSourceType mediaSourceType;

        /**
         * Optional type parameters required for playback of non-adaptive (e.g. HLS)
         * streams
         */
        public PlaylistProxy.MediaSourceParams mediaSourceParams;

        /**
         * Required. The player flags.
         */
        public EnumSet<PlaylistProxy.Flags> flags;

        /**
         * Required. The playlist listener.
         */
        public PlaylistProxyListener listener;

        /**
         * Required. The player handler instance.
         */
        public Object handler;
    }

    public static class PlaybackInfo {
        /**
         * Validated reference to the source of the protected media.
         */
        public String contentUrl;

        /**
         * Token which is used to acquire license.
         */
        public String tokenUrl;

        /**
         * Playlist proxy instance.
         */
        public PlaylistProxy playlistProxy;
    }

    /**
     * Constructs object and attaches it to the MediaAdapter.
     *
     * @param config a configuration to be used in Media Adapter
     * @throws ErrorCodeException
     */

    public MediaAdapter(Config config) throws ErrorCodeException {
        // The native call writes the handle into this one-element array; checkResult throws before
        // the handle is stored if opening fails.
        long[] handleHolder = new long[1];
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaAdapter
                .open(config, handleHolder));
        nativeHandle = handleHolder[0];
        playlistProxy = null;
    }

    /**
     * Adapts media parameters based on the chosen type of media player. As a side effect
     * starts/stops corresponding player proxy.
     *
     * @param params the configuration to be used to adapt the media
     *
     * @throws ErrorCodeException
     * @throws NullPointerException
     *             When parameters object is null or required properties is not set.
     * @return returns playback info to initialize media-player.
     */
    public synchronized PlaybackInfo adapt(Params params) throws ErrorCodeException,
            NullPointerException {
        // A new proxy is started on every call and replaces the field; a proxy left from an
        // earlier adapt call is stopped first.
        if (playlistProxy != null) {
            playlistProxy.stop();
        }
        playlistProxy =  new PlaylistProxy(params.flags, params.listener, params.handler);
        playlistProxy.start();

        Boolean[] resultHolder = new Boolean[1];
        PlaybackInfo [] playbackInfoHolder = new PlaybackInfo[1];
        // If checkResult throws, the proxy started above stays running and stays in the field
        // until the next adapt or close.
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaAdapter.adapt(nativeHandle, params,
                playlistProxy, resultHolder, playbackInfoHolder));
        Boolean result = resultHolder[0];
        PlaybackInfo playbackInfo = playbackInfoHolder[0];
        // When the native side reports no adaptation, the proxy is stopped and dropped, so the
        // caller gets playback info with no proxy.
        if (result) {
            playbackInfo.playlistProxy = playlistProxy;
        } else {
            playlistProxy.stop();
            playlistProxy = null;
            playbackInfo.playlistProxy = null;
        }

        return playbackInfo;
    }

    /**
     * Release the media adapter. It should be called before destroying a corresponding DRM-service
     * connection. As a side effect stops corresponding player proxy.
     *
     * @throws ErrorCodeException
     */
    public synchronized void close() throws ErrorCodeException {
        // The proxy is stopped before the native handle is closed; the handle is zeroed only if
        // the native close succeeds.
        if (playlistProxy != null) {
            playlistProxy.stop();
            playlistProxy = null;
        }
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaAdapter.close(nativeHandle));
        nativeHandle = 0;
    }

    private long nativeHandle;
    private PlaylistProxy playlistProxy;
};
