// Stand-in for the DRM SDK's PlaylistProxy. The real proxy turns protected media into HLS for a
// player; here there is no DRM engine and no key, so it serves a url for each source that answers
// every request with an error and tells its listener so.
package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

public class PlaylistProxy {
    public enum Flags { ENCRYPTED_HLS, SESSION_KEY, DEMUXED_HLS }

    public enum MediaSourceType { DASH, SINGLE_FILE }

    public static class MediaSourceParams {
        public String sourceContentType;
        public String extraClientHttpHeaders;
        public String contentType;
    }

    private static final int NOT_STARTED = -100201;
    private static final int START_FAILED = -100202;
    private static final int PLAYBACK_FAILED = -100203;

    private final PlaylistProxyListener listener;
    private NanoHTTPD server;

    public PlaylistProxy(EnumSet<Flags> flags, PlaylistProxyListener listener, Object handler) {
        this.listener = listener;
    }

    public void start() throws ErrorCodeException {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // the path is /<source type>/<source>
                String source = session.getUri().substring(session.getUri().indexOf('/', 1) + 1);
                if (listener != null) {
                    listener.onErrorNotification(PLAYBACK_FAILED, "no DRM engine to play " + source);
                }
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "cannot play " + source);
            }
        };
        try {
            server.start();
        } catch (IOException e) {
            throw new ErrorCodeException(START_FAILED, "the playlist proxy cannot listen: " + e.getMessage(), "try again");
        }
    }

    public String makeUrl(String url, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
        if (server == null) {
            throw new ErrorCodeException(NOT_STARTED, "the playlist proxy is not started", "call start first");
        }
        return "http://127.0.0.1:" + server.getListeningPort() + "/" + type.name().toLowerCase() + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
