package com.reactlibrary;

/**
 * The kinds of protected source that the playlist proxy takes, each with its source's MIME type.
 */
enum ContentTypes {
    DASH("application/dash+xml"),
    M4F("video/mp4"),
    DCF("application/vnd.oma.drm.dcf");

    private final String mediaSourceParamsContentType;

    ContentTypes(String mediaSourceParamsContentType) {
        this.mediaSourceParamsContentType = mediaSourceParamsContentType;
    }

    public String getMediaSourceParamsContentType() {
        return mediaSourceParamsContentType;
    }
}
