package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;

/**
 * Wraps a native download handle; call release when done, as finalize is only a fallback.
 */
public class MediaDownload {
    public MediaDownload() throws ErrorCodeException {
        long[] handleHolder = new long[1];
        // The native call fills the handle holder; a failure code throws before the handle is
        // stored.
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.get(handleHolder));
        nativeHandle = handleHolder[0];
    }

    public void release() throws ErrorCodeException {
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.release(nativeHandle));
        // Runs only when the native release succeeds, so a failed release leaves the handle set
        // and finalize may try again.
        nativeHandle = 0;
    }

    @Override
    public void finalize() {
        // A zero handle means the object was never opened or is already released.
        if (0 == nativeHandle) return;

        // Errors are swallowed because an exception must not escape a finalizer.
        try {
            release();
            nativeHandle = 0;
        } catch (ErrorCodeException e) {
        } catch (Exception ex) {
        }
    }

    /**
     * Adds listener for downloading events. Only single listener could be added for registry so all
     * previously added listeners will be removed by adding a new one.
     *
     * @param listener
     *            listener object. The value may not be null.
     * @throws ErrorCodeException
     * @throws NullPointerException
     */
    public void setListener(Listener listener) throws ErrorCodeException, NullPointerException {
        // Checked here so a null never reaches native code; the other methods pass their arguments
        // straight through.
        if (listener == null)
            throw new NullPointerException("listener must not be null");

        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.setListener(nativeHandle, listener));
    }

    /**
     * Removes all listener from the listeners registry.
     * @throws ErrorCodeException
     */
    public void removeListener() throws ErrorCodeException {
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.removeListener(nativeHandle));
    }

    /**
     * Pauses downloading process. The method can be called in any MediaDownload State.
     * @throws ErrorCodeException
     */
    public void pause() throws ErrorCodeException {
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.pause(nativeHandle));
    }

    /**
     * Resumes downloading process. The method can be called in any MediaDownload State.
     * @throws ErrorCodeException
     */
    public void resume() throws ErrorCodeException {
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.resume(nativeHandle));
    }

    /**
     * Set download constraints.
     * @param constraints
     * @throws ErrorCodeException
     * @throws NullPointerException
     */
    public void setConstraints(Constraints constraints) throws ErrorCodeException, NullPointerException {
        // No null check here; any rejection of a null constraints object comes from the native
        // side.
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.setConstraints(nativeHandle, constraints));
    }

    /**
     * Return download status.
     * @return
     * @throws ErrorCodeException
     */
    public Status queryStatus() throws ErrorCodeException {
        Status[] statusHolder = new Status[1];
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.queryStatus(nativeHandle, statusHolder));
        // May be null if the native call succeeds without filling the holder.
        return statusHolder[0];
    }

    public enum SourceType {
        /**
         * DASH source type.
         */
        DASH,

        /**
         * Single file source type.
         */
        SINGLE_FILE
    }

    /**
     * Base content type.
     * It contains data required for content downloading.
     */
    public static class ContentBase
    {
        /**
         * Source type which is required to select between DASH and Single file streams.
         */
        public SourceType type;

        /**
         * Url which is used to identify media which should be download.
         * For DASH content type url should point to file which contains
         * information about Dash stream (.mpd).
         * For single file content type url should point to single file which should be downloaded
         * (just file: urls are supported here).
         */
        public String url;
    }

    /**
     * Content type for DASH dtreams.
     */
    public static class DashContent extends ContentBase
    {
        /**
         * File name which is used to save media playlist file (.mpd) on the device.
         * It doesn't require to specify relative path - just filename with extension.
         */
        public String media_file_name;

        /**
         * Array of urls of tracks which should be downloaded for Dash content.
         * Leave it empty to download all available tracks.
         */
        public String[] track;

        /**
         * File name which is used to save subtitlea file
         * on the device in case of DASH content type. It doesn't require to specify
         * relative path - just filename with extension. It should be empty if
         * Dash content is specified without subtitles.
         */
        public String subtitles_file_name;
    }

    /**
     * Content type for single file streams.
     */
    public static class SingleFileContent extends ContentBase
    {
        /**
         * File name which is used to save media file on the device.
         * It doesn't require to specify relative path - just filename with extension.
         */
        public String media_file_name;
    }

    /**
     * State of content.
     */
    public enum ContentState {
        /**
         * Order matters to code that uses ordinal values, so add new states only at the end.
         */
        PENDING,
        IN_PROGRESS,
        FAILING,
        CANCELED,
        COMPLETED
    };

    /**
     * Structure for returning content status.
     */
    public static class ContentStatus
    {
        /**
         * Content info requested previously in add method
         */
        public ContentBase content;

        /**
         * Current state of content (Pending, Failing, Canceled etc).
         */
        public ContentState content_state;

        /**
         * Download percentage, update is asynchronous, can be out of date.
         *
         * 0 for pending, fraction for active, 100 for complete.
         */
        public int downloaded_percentage;

        /**
         * Path where file will be stored on the device. It should be used to find
         * packaged media.
         */
        public String path;
    }

    /**
     * Download state.
     */
    public enum State {
        PAUSED,
        RUNNING
    };

    /**
     * Passed unchanged to native setConstraints; no range is checked on the Java side.
     */
    public static class Constraints {
        /**
         * Maximum number of simultaneous connections.
         * Limiting of this value can be used as a way to limit downloading speed.
         * Little value can slower downloading process but less value can gives better
         * results for HTTP.
         */
        public int max_connections;

        /**
         * Maximum downloading bandwidth.
         * -1 means that maximum allowed HW bandwidth will be used.
         * It can be also set to lower value which will be guaranteed by
         * downloading engine.
         */
        public int max_bandwidth_bps;
    };

    /**
     * Structure that provide information about status of the MediaDownload module.
     */
    public static class Status {
        /**
         * Download path that will be used for created for the next added content.
         */
        public String [] path;

        /**
         * Information about currently selected constraints.
         */
        public Constraints constraints;

        /**
         * Information about state.
         */
        public State state;
    };

    public interface Listener {
        /**
         * Download state change callback that can be used to track user-requested
         * and internal state transitions.
         * Called only when new state is different from current one.
         *
         * @param state - new download state
         *
         */
        public void state(State state);

        /**
         * Content status callback that can be used to track content-related progress info.
         * Doesn't send any notifications about content state.
         * Called only for one content_status at the moment.
         *
         * @param content_status - content-related status info
         *
         */
        public void progress(ContentStatus content_status);
    };

    /**
     * Add content for downloading.
     * @param content_id - arbitrary string used to identify content, callbacks will use original string in same meaning
     * @param content - source content to be downloaded
     * @throws ErrorCodeException
     * @throws NullPointerException
     */
    public void addContent(String content_id, ContentBase content) throws ErrorCodeException, NullPointerException {
        // The content id is the key that cancelContent and queryContentStatus use later, so the
        // same string must be kept.
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.addContent(nativeHandle, content_id, content));
    }

    /**
     * Cancel content download.
     * @param content_id - arbitrary string used while adding content
     * @throws ErrorCodeException
     * @throws NullPointerException
     */
    public void cancelContent(String content_id) throws ErrorCodeException, NullPointerException {
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.cancelContent(nativeHandle, content_id));
    }

    /**
     * Query content status.
     * @param content_id - arbitrary string used while adding content
     * @return
     * @throws ErrorCodeException
     * @throws NullPointerException
     */
    public ContentStatus queryContentStatus(String content_id) throws ErrorCodeException, NullPointerException {
        ContentStatus[] contentStatusHolder = new ContentStatus[1];
        ErrorCodeException.checkResult(com.quasaza.wasabi.media.jni.MediaDownload.queryContentStatus(nativeHandle, content_id, contentStatusHolder));
        // The native call fills the holder; the result may be null if nothing was written.
        return contentStatusHolder[0];
    }

    private long nativeHandle;
};
