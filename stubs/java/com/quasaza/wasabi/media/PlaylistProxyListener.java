// Stand-in for the DRM SDK's PlaylistProxyListener: told of the playlist proxy's errors.
package com.quasaza.wasabi.media;

public interface PlaylistProxyListener {
    void onErrorNotification(int errorCode, String errorString);
}
