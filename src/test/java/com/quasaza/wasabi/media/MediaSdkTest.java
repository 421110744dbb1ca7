/*
 * Exercises the media SDK directly: MediaAdapter turning a media source into a playback url with
 * or without a local playlist proxy, and MediaDownload fetching a single file from a local
 * NanoHTTPD server into the Runtime folder. Every test first initializes the Runtime in its own
 * temporary folder, so downloaded files and state from one test stay out of the next. The download
 * test also records the listener's state and progress callbacks in the order they arrive.
 */
package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;
import com.quasaza.wasabi.Runtime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MediaSdkTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // A fresh folder per test; the download test later checks that its file lands under this
        // folder.
        Runtime.initialize(tempFolder.newFolder("wasabi").getPath());
    }

    /**
     * Every adapt call here uses a DASH source, the ENCRYPTED_HLS flag and one fixed token url, so
     * only the source varies, including null for the missing-source case.
     */
    private static MediaAdapter.PlaybackInfo adapt(MediaAdapter adapter, String mediaSource) throws ErrorCodeException {
        MediaAdapter.Params params = new MediaAdapter.Params();
        params.tokenUrl = "https://token.example/t";
        params.mediaSource = mediaSource;
        params.mediaSourceType = PlaylistProxy.MediaSourceType.DASH;
        params.flags = EnumSet.of(PlaylistProxy.Flags.ENCRYPTED_HLS);
        return adapter.adapt(params);
    }

    private static MediaAdapter adapter(MediaAdapter.DrmType drmType) throws ErrorCodeException {
        MediaAdapter.Config config = new MediaAdapter.Config();
        config.drmType = drmType;
        return new MediaAdapter(config);
    }

    @Test
    public void adaptKeepsTheProxyOnlyWhenItPlays() throws Exception {
        MediaAdapter proxied = adapter(MediaAdapter.DrmType.PREFER_NATIVE_DRM);
        MediaAdapter.PlaybackInfo info = adapt(proxied, "file:///movie.mpd");
        assertNotNull(info.playlistProxy);
        assertTrue(info.contentUrl.startsWith("http://127.0.0.1:"));
        assertEquals("https://token.example/t", info.tokenUrl);
        // Opening the connection does not connect yet; it connects at getResponseCode, after the
        // second adapt, so the ConnectException shows that adapting again stops the first proxy.
        HttpURLConnection first = (HttpURLConnection) new URL(info.contentUrl).openConnection();
        adapt(proxied, "file:///movie.mpd");
        try {
            first.getResponseCode();
            fail("the first proxy still runs");
        } catch (ConnectException expected) {
        }
        // Closing the adapter also ends the second proxy started above.
        proxied.close();

        MediaAdapter nativeOnly = adapter(MediaAdapter.DrmType.ONLY_NATIVE_DRM);
        // With native DRM only there is no proxy, and the contentUrl is the source itself.
        info = adapt(nativeOnly, "file:///movie.mpd");
        assertNull(info.playlistProxy);
        assertEquals("file:///movie.mpd", info.contentUrl);
        try {
            // A null source fails with a NullPointerException rather than an ErrorCodeException.
            adapt(nativeOnly, null);
            fail("adapted without a source");
        } catch (NullPointerException expected) {
        }
        nativeOnly.close();
        // A second close is an error, so each adapter must be closed exactly once.
        try {
            nativeOnly.close();
            fail("closed twice");
        } catch (ErrorCodeException expected) {
        }
    }

    @Test
    public void aFileAddedWhilePausedDownloadsOnResume() throws Exception {
        // Port 0 lets the server pick a free port, read back later with getListeningPort; every
        // request gets the same three bytes as video/mp4.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                byte[] body = {1, 2, 3};
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(body), body.length);
            }
        };
        server.start();
        List<Object> told = new ArrayList<>();
        MediaDownload download = new MediaDownload();
        // State changes and per-content progress are both added to one list, so their order can be
        // checked together.
        download.setListener(new MediaDownload.Listener() {
            @Override
            public void state(MediaDownload.State state) {
                told.add(state);
            }

            @Override
            public void progress(MediaDownload.ContentStatus status) {
                told.add(status.content_state + " " + status.downloaded_percentage);
            }
        });
        // A new download starts paused, so added content waits for resume.
        assertEquals(MediaDownload.State.PAUSED, download.queryStatus().state);

        MediaDownload.SingleFileContent content = new MediaDownload.SingleFileContent();
        content.type = MediaDownload.SourceType.SINGLE_FILE;
        content.url = "http://127.0.0.1:" + server.getListeningPort() + "/lesson.mp4";
        content.media_file_name = "lesson-copy.mp4";
        download.addContent("lesson", content);
        // Content added while paused stays PENDING; nothing is fetched yet.
        assertEquals(MediaDownload.ContentState.PENDING, download.queryContentStatus("lesson").content_state);

        download.resume();
        // The status is read straight after resume and is already complete, so by the time resume
        // returns the file is on disk.
        MediaDownload.ContentStatus status = download.queryContentStatus("lesson");
        assertEquals(MediaDownload.ContentState.COMPLETED, status.content_state);
        assertEquals(100, status.downloaded_percentage);
        // The copy is stored under the Runtime folder set in setUp, holding exactly the bytes the
        // server sent.
        assertTrue(status.path.startsWith(Runtime.getFolder().getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(status.path).toPath()));
        // The first callback is the switch to RUNNING and the last is the final progress report,
        // COMPLETED at 100.
        assertEquals(MediaDownload.State.RUNNING, told.get(0));
        assertEquals("COMPLETED 100", told.get(told.size() - 1));
        download.release();
        server.stop();
    }

    @Test(expected = ErrorCodeException.class)
    public void anUnknownContentIdIsAnError() throws Exception {
        // An unknown content id throws ErrorCodeException rather than returning an empty status.
        new MediaDownload().queryContentStatus("never added");
    }
}
