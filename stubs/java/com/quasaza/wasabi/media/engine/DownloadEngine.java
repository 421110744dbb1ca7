// Stand-in for the media SDK's native downloader, called by the native stand-in (stubs/jni) for
// each native of com.quasaza.wasabi.media.jni.MediaDownload. It copies single files from http,
// https and file: urls into the downloads folder inside the runtime's folder; there is no DASH
// engine here, so DASH content fails.
package com.quasaza.wasabi.media.engine;

import com.quasaza.wasabi.Runtime;
import com.quasaza.wasabi.media.MediaDownload;
import com.quasaza.wasabi.media.MediaDownload.ContentState;
import com.quasaza.wasabi.media.MediaDownload.ContentStatus;
import com.quasaza.wasabi.media.MediaDownload.State;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DownloadEngine {
    private static final int INVALID_HANDLE = -100501;
    private static final int UNKNOWN_CONTENT = -100502;
    private static final int CONTENT_EXISTS = -100503;

    private static final Map<Long, DownloadEngine> downloads = new HashMap<>();
    private static long nextHandle = 1;

    private MediaDownload.Listener listener;
    private State state = State.PAUSED;
    private MediaDownload.Constraints constraints = new MediaDownload.Constraints();
    private final Map<String, ContentStatus> contents = new LinkedHashMap<>();

    private interface Call {
        int on(DownloadEngine download);
    }

    private static synchronized int call(long handle, Call call) {
        DownloadEngine download = downloads.get(handle);
        return download == null ? INVALID_HANDLE : call.on(download);
    }

    public static synchronized int get(long[] nativeHandleHolder) {
        nativeHandleHolder[0] = nextHandle++;
        downloads.put(nativeHandleHolder[0], new DownloadEngine());
        return 0;
    }

    public static synchronized int release(long nativeHandle) {
        return downloads.remove(nativeHandle) != null ? 0 : INVALID_HANDLE;
    }

    public static int setListener(long nativeHandle, MediaDownload.Listener listener) {
        return call(nativeHandle, download -> {
            download.listener = listener;
            return 0;
        });
    }

    public static int removeListener(long nativeHandle) {
        return setListener(nativeHandle, null);
    }

    public static int pause(long nativeHandle) {
        return call(nativeHandle, download -> download.changeState(State.PAUSED));
    }

    public static int resume(long nativeHandle) {
        return call(nativeHandle, download -> {
            download.changeState(State.RUNNING);
            for (ContentStatus status : download.contents.values()) {
                if (status.content_state == ContentState.PENDING) {
                    download.fetch(status);
                }
            }
            return 0;
        });
    }

    public static int setConstraints(long nativeHandle, MediaDownload.Constraints constraints) {
        Objects.requireNonNull(constraints, "constraints");
        return call(nativeHandle, download -> {
            download.constraints = constraints;
            return 0;
        });
    }

    public static int queryStatus(long nativeHandle, MediaDownload.Status[] statusHolder) {
        return call(nativeHandle, download -> {
            MediaDownload.Status status = new MediaDownload.Status();
            status.path = new String[] {downloadsFolder().getPath()};
            status.constraints = download.constraints;
            status.state = download.state;
            statusHolder[0] = status;
            return 0;
        });
    }

    public static int addContent(long nativeHandle, String id, MediaDownload.ContentBase content) {
        return call(nativeHandle, download -> {
            if (download.contents.containsKey(id)) {
                return CONTENT_EXISTS;
            }
            ContentStatus status = new ContentStatus();
            status.content = content;
            status.content_state = ContentState.PENDING;
            String fileName = content instanceof MediaDownload.SingleFileContent
                    ? ((MediaDownload.SingleFileContent) content).media_file_name
                    : ((MediaDownload.DashContent) content).media_file_name;
            status.path = new File(downloadsFolder(), fileName).getPath();
            download.contents.put(id, status);
            if (download.state == State.RUNNING) {
                download.fetch(status);
            }
            return 0;
        });
    }

    public static int cancelContent(long nativeHandle, String id) {
        return call(nativeHandle, download -> {
            ContentStatus status = download.contents.get(id);
            if (status == null) {
                return UNKNOWN_CONTENT;
            }
            status.content_state = ContentState.CANCELED;
            new File(status.path).delete();
            return 0;
        });
    }

    public static int queryContentStatus(long nativeHandle, String id, ContentStatus[] statusHolder) {
        return call(nativeHandle, download -> {
            ContentStatus status = download.contents.get(id);
            if (status == null) {
                return UNKNOWN_CONTENT;
            }
            statusHolder[0] = copy(status);
            return 0;
        });
    }

    private static File downloadsFolder() {
        return new File(Runtime.getFolder(), "downloads");
    }

    private static ContentStatus copy(ContentStatus status) {
        ContentStatus copy = new ContentStatus();
        copy.content = status.content;
        copy.content_state = status.content_state;
        copy.downloaded_percentage = status.downloaded_percentage;
        copy.path = status.path;
        return copy;
    }

    private int changeState(State newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.state(newState);
            }
        }
        return 0;
    }

    private void fetch(ContentStatus status) {
        report(status, ContentState.IN_PROGRESS, 0);
        try {
            if (status.content.type != MediaDownload.SourceType.SINGLE_FILE) {
                throw new IllegalArgumentException("only single files can be downloaded here");
            }
            File target = new File(status.path);
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(status.content.url).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            report(status, ContentState.COMPLETED, 100);
        } catch (Exception e) {
            report(status, ContentState.FAILING, status.downloaded_percentage);
        }
    }

    private void report(ContentStatus status, ContentState state, int percentage) {
        status.content_state = state;
        status.downloaded_percentage = percentage;
        if (listener != null) {
            listener.progress(copy(status));
        }
    }
}
