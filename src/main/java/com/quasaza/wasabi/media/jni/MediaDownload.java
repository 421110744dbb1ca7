/*
 * Native entry points behind the media MediaDownload wrapper, all static and keyed by the long
 * handle that get writes into its one-element array; each returns an int status checked by
 * ErrorCodeException.checkResult in the wrapper.
 */
package com.quasaza.wasabi.media.jni;

public class MediaDownload {
    public static native int get(long[] nativeHandleHolder);
    /**
     * The wrapper zeroes its handle after release, and its finalize calls release only while the
     * handle is nonzero.
     */
    public static native int release(long nativeHandle);
    public static native int setListener(
            long nativeHandle,
            com.quasaza.wasabi.media.MediaDownload.Listener listener);
    public static native int removeListener(long nativeHandle);
    public static native int pause(long nativeHandle);
    public static native int resume(long nativeHandle);
    public static native int setConstraints(
            long nativeHandle,
            com.quasaza.wasabi.media.MediaDownload.Constraints constraints);
    public static native int queryStatus(
            long nativeHandle,
            com.quasaza.wasabi.media.MediaDownload.Status[] statusHolder);
    public static native int addContent(long nativeHandle, String id,
            com.quasaza.wasabi.media.MediaDownload.ContentBase content);
    public static native int cancelContent(long nativeHandle, String id);
    public static native int queryContentStatus(long nativeHandle, String id,
            com.quasaza.wasabi.media.MediaDownload.ContentStatus[] statusHolder);
}
