/*
 * Drives RNLstDrmModule through a RecordingHost, which collects the events the module emits, and
 * checks the proxies that startPlay sets up along with the range, stream and cache helpers behind
 * them. Play and stop requests go in as maps built from JSON by ExampleHost.map, their outcomes
 * come back as events read with host.next, and proxy urls are then fetched over HTTP with OkHttp,
 * or with HttpURLConnection where a raw path is needed. Each test gets a fresh host and a
 * temporary course folder holding one index.html page; online sources are played from NanoHTTPD
 * servers started inside the tests.
 */
package com.reactlibrary;

import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.quasaza.wasabi.media.MediaStream;

import examples.ExampleHost;
import fi.iki.elonen.NanoHTTPD;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.reactlibrary.RecordingHost.errorCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RNLstDrmMediaTest {
    /**
     * All ASCII, so its 24 characters are also its 24 bytes, which lets PAGE.length() and
     * substring stand for byte lengths and ranges.
     */
    private static final String PAGE = "<html>course page</html>";

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();
    private final OkHttpClient client = new OkHttpClient();
    private RecordingHost host;
    private RNLstDrmModule drm;
    private File page;

    @Before
    public void setUp() throws Exception {
        // A fresh host per test, so events left over from one test never reach the next.
        host = new RecordingHost();
        drm = (RNLstDrmModule) host.modules.get("RNLstDrm");
        page = new File(tempFolder.newFolder("course"), "index.html");
        // The page sits alone in its own course folder, which the multi-file proxy serves from.
        Files.write(page.toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every play passes slideId 3, drmSessionId 4 and the player html "<p>player</p>"; later
     * checks find these again, in play error events, in the stop result and at
     * sthPlayer/sthPlayer.html.
     */
    private ReadableMap startPlay(String url, int mtype) throws Exception {
        drm.startPlay(ExampleHost.map("{\"url\": \"" + url + "\", \"mtype\": " + mtype
                + ", \"slideId\": 3, \"drmSessionId\": 4, \"sthHtml\": \"<p>player</p>\"}"));
        return host.next("lstDrmStartPlayResult");
    }

    private String startPlayUrl(String url, int mtype) throws Exception {
        ReadableMap event = startPlay(url, mtype);
        assertEquals("success", event.getString("result"));
        return event.getMap("params").getString("url");
    }

    /**
     * A null range sends no Range header, for full-body fetches.
     */
    private Response get(String url, String range) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) {
            request.header("Range", range);
        }
        return client.newCall(request.build()).execute();
    }

    @Test
    public void startPlayHandsProtectedFilesToThePlaylistProxy() throws Exception {
        ReadableMap event = startPlay("file://" + page, 8);
        assertEquals("success", event.getString("result"));
        assertTrue(event.getMap("params").getString("url").startsWith("http://127.0.0.1:"));
        assertEquals(11, (int) event.getMap("params").getDouble("mtype"));

        // Failures come back in the same result event: a missing file gives code 113 and an
        // unknown mtype 99 gives 104.
        assertEquals(113, errorCode(startPlay("file://" + page + ".missing", 4)));
        assertEquals(104, errorCode(startPlay("file://" + page, 99)));
    }

    @Test
    public void aPlaybackErrorOfThePlaylistProxyReachesJs() throws Exception {
        // The proxy url for mtype 12 answers the fetch with 500 and also emits lstDrmPlayError
        // with code 108, carrying the slideId given at start.
        String url = startPlayUrl("file://" + page, 12);
        try (Response response = get(url, null)) {
            assertEquals(500, response.code());
        }
        ReadableMap error = host.next("lstDrmPlayError");
        assertEquals(108, errorCode(error));
        assertEquals(3, (int) error.getDouble("slideId"));
    }

    @Test
    public void multiFileProxyServesALocalFolder() throws Exception {
        // mtype 15 gives a localhost url ending in the file's own name, served by the multi-file
        // proxy from the file's folder.
        String url = startPlayUrl("file://" + page, 15);
        assertTrue(url.matches("http://localhost:\\d+/index.html"));
        try (Response response = get(url, null)) {
            assertEquals(PAGE, response.body().string());
            assertEquals("text/html", response.header("Content-Type"));
        }
        // Range bounds are inclusive: bytes=2-5 gives four bytes, substring(2, 6), and a
        // Content-Range of bytes 2-5/24.
        try (Response response = get(url, "bytes=2-5")) {
            assertEquals(206, response.code());
            assertEquals(PAGE.substring(2, 6), response.body().string());
            assertEquals("bytes 2-5/" + PAGE.length(), response.header("Content-Range"));
        }
        // This path is answered with the player html passed to startPlay rather than with a file
        // from the folder.
        try (Response response = get(url.replace("index.html", "sthPlayer/sthPlayer.html"), null)) {
            assertEquals("<p>player</p>", response.body().string());
        }
        // a path that climbs out of the folder: sent as it is, which OkHttp would not do
        HttpURLConnection climb = (HttpURLConnection) new URL(url.replace("index.html", "../course/index.html")).openConnection();
        // A path leaving the served folder is refused with 404, and unlike the bad range and POST
        // below it emits no event.
        assertEquals(404, climb.getResponseCode());
        assertNull(host.nextOrNull());

        // An end before the start is refused with 416 and emits play error 112; a POST gets 404
        // and the same error.
        try (Response response = get(url, "bytes=9-3")) {
            assertEquals(416, response.code());
        }
        assertEquals(112, errorCode(host.next("lstDrmPlayError")));
        try (Response response = client.newCall(new Request.Builder().url(url).post(RequestBody.create(null, "x")).build()).execute()) {
            assertEquals(404, response.code());
        }
        assertEquals(112, errorCode(host.next("lstDrmPlayError")));
    }

    /**
     * A file whose byte at each position is that position's low byte, from the given position on.
     */
    private static InputStream positions(long from) {
        return new InputStream() {
            long pos = from;

            @Override
            public int read() {
                // The byte at position p is p & 0xFF, so position 300 gives 44; the stream never
                // reports an end, so each caller bounds how much it reads.
                return (int) (pos++ & 0xFF);
            }
        };
    }

    @Test
    public void multiFileProxyReadsAnOnlineDomainWithRanges() throws Exception {
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        // Three billion bytes is above Integer.MAX_VALUE (2147483647), so sizes and offsets must
        // be carried as longs all the way through the proxy.
        long bigSize = 3_000_000_000L;
        NanoHTTPD origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // big.mp4 is above 2 GB, made of positions as they are asked for
                boolean big = session.getUri().endsWith("big.mp4");
                // Only the big file is made up on demand; any other path answers with the page
                // bytes.
                long size = big ? bigSize : body.length;
                String range = session.getHeaders().get("range");
                if (range == null) {
                    // NanoHTTPD would send the body after a HEAD too: send none
                    boolean head = session.getMethod() == Method.HEAD;
                    // The declared length is still the full size even with an empty body, so a
                    // HEAD reports the true size without any data being sent.
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                            new ByteArrayInputStream(head || big ? new byte[0] : body), size);
                }
                String[] bounds = range.substring("bytes=".length()).split("-");
                long start = Long.parseLong(bounds[0]);
                // An open-ended range such as bytes=2999999996- ends at size - 1, here 2999999999.
                long end = bounds.length > 1 ? Long.parseLong(bounds[1]) : size - 1;
                // For the big file the answer is generated from the start position, so no
                // three-billion-byte buffer is ever held.
                InputStream part = big ? positions(start) : new ByteArrayInputStream(body, (int) start, (int) (end - start + 1));
                return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream", part, end - start + 1);
            }
        };
        origin.start();
        try {
            // An online source with mtype 15 keeps its path, so the proxy url still ends in
            // /course/index.html.
            String url = startPlayUrl("http://127.0.0.1:" + origin.getListeningPort() + "/course/index.html", 15);
            assertTrue(url.endsWith("/course/index.html"));
            try (Response response = get(url, "bytes=2-5")) {
                assertEquals(206, response.code());
                assertEquals(PAGE.substring(2, 6), response.body().string());
            }
            // Without a Range header the whole page still comes through the proxy from the origin.
            try (Response response = get(url, null)) {
                assertEquals(PAGE, response.body().string());
            }
            long last = bigSize - 1;
            // The last four bytes: the proxy must answer 206 with a Content-Range of bytes
            // 2999999996-2999999999/3000000000.
            try (Response response = get(url.replace("index.html", "big.mp4"), "bytes=" + (last - 3) + "-")) {
                assertEquals(206, response.code());
                assertEquals("bytes " + (last - 3) + "-" + last + "/" + bigSize, response.header("Content-Range"));
                byte[] expected = new byte[4];
                // The expected bytes come from the same positions rule the origin uses.
                positions(last - 3).read(expected);
                assertArrayEquals(expected, response.body().bytes());
            }
        } finally {
            origin.stop();
        }
    }

    @Test
    public void aCacheFillCutShortIsFetchedAgainOnRetry() throws Exception {
        // 100 bytes: the first answer holds 40 of them, the second is cut off after 5
        AtomicInteger gets = new AtomicInteger();
        // HEAD gives a size of 100; every GET reads its start from the Range header, so
        // "bytes=30-" yields 30.
        NanoHTTPD origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (session.getMethod() == Method.HEAD) {
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(new byte[0]), 100);
                }
                long start = Long.parseLong(session.getHeaders().get("range").replaceAll("bytes=|-.*", ""));
                int get = gets.incrementAndGet();
                InputStream part = get == 2 ? new ByteArrayInputStream(new byte[] {30, 31, 32, 33, 34}) : positions(start);
                // The first answer declares and sends 40 bytes; later answers declare the rest of
                // the 100 from their start, but the second sends only 5 of them, so it is cut
                // short.
                Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream", part, get == 1 ? 40 : 100 - start);
                // Closing the connection after each answer makes every fetch a new request that
                // the counter sees.
                response.closeConnection(true);
                return response;
            }
        };
        origin.start();
        try {
            HttpInputStream stream = new HttpInputStream("http://127.0.0.1:" + origin.getListeningPort() + "/a.mp4", client);
            byte[] buffer = new byte[20];
            // The first read takes 10 bytes out of the first 40-byte answer.
            assertEquals(10, stream.read(buffer, 0, 10));
            stream.seek(30);
            // The read after seeking meets the cut-short answer and returns -1 instead of partial
            // data.
            assertEquals(-1, stream.read(buffer, 0, 20));
            // Reading again at the same spot fetches anew and gets a full 20 bytes, matching
            // positions 30 to 49.
            assertEquals(20, stream.read(buffer, 0, 20));
            byte[] expected = new byte[20];
            positions(30).read(expected);
            assertArrayEquals(expected, buffer);
        } finally {
            origin.stop();
        }
    }

    /**
     * Any response at all fails the check; only an IOException, such as a refused connection,
     * passes.
     */
    private void assertRefused(String url) {
        try (Response response = get(url, null)) {
            fail("still served: " + response.code());
        } catch (IOException expected) {
        }
    }

    @Test
    public void stopPlayStopsTheFlaggedProxies() throws Exception {
        String playlistUrl = startPlayUrl("file://" + page, 8);
        // With both flags false a result event is still sent, but the playlist url keeps
        // answering, with 500 and a play error event.
        drm.stopPlay(ExampleHost.map("{\"stopMultiFileProxy\": false, \"stopSingleFileProxy\": false}"));
        host.next("lstDrmStopPlayResult");
        try (Response response = get(playlistUrl, null)) {
            assertEquals(500, response.code());
        }
        host.next("lstDrmPlayError");
        // Setting stopSingleFileProxy stops the playlist proxy; the result carries the
        // drmSessionId 4 given at start.
        drm.stopPlay(ExampleHost.map("{\"stopMultiFileProxy\": false, \"stopSingleFileProxy\": true}"));
        assertEquals(4, (int) host.next("lstDrmStopPlayResult").getDouble("drmSessionId"));
        assertRefused(playlistUrl);

        String folderUrl = startPlayUrl("file://" + page, 15);
        // stopMultiFileProxy alone emits no event at all.
        drm.stopPlay(ExampleHost.map("{\"stopMultiFileProxy\": true}"));
        assertNull(host.nextOrNull());
        // With both flags set the result is success and the folder url is no longer served.
        drm.stopPlay(ExampleHost.map("{\"stopMultiFileProxy\": true, \"stopSingleFileProxy\": true}"));
        assertEquals("success", host.next("lstDrmStopPlayResult").getString("result"));
        assertRefused(folderUrl);
    }

    @Test
    public void anAddedDisplayIsReportedAsScreenCapture() throws Exception {
        drm.startScreenCaptureDetection(ExampleHost.map("{}"));
        // Adding a display once detection has started yields play error 119, delivered when the
        // main looper is idled.
        ShadowDisplayManager.addDisplay("w100dp-h200dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(119, errorCode(host.next("lstDrmPlayError")));
    }

    private static void assertRange(HttpRange range, long start, long end) {
        assertEquals(start, range.start);
        assertEquals(end, range.end);
    }

    @Test
    public void rangeHeadersFollowTheHttpRules() {
        // The proxy is built here only to reach parseRangeHeader; no play is started.
        MultiFileProxy proxy = new MultiFileProxy(0, 2, null, null, "", host);
        // An open end runs to size - 1, an end past the size is clamped to 999, and a suffix range
        // of 500 means the last 500 bytes, 500 to 999.
        assertRange(proxy.parseRangeHeader("bytes=100-", 1000), 100, 999);
        assertRange(proxy.parseRangeHeader("bytes=100-5000", 1000), 100, 999);
        assertRange(proxy.parseRangeHeader("bytes=-500", 1000), 500, 999);
        // bytes=0-0 is a single byte; a start after the end, or any range on an empty file, gives
        // null.
        assertRange(proxy.parseRangeHeader("bytes=0-0", 1000), 0, 0);
        assertNull(proxy.parseRangeHeader("bytes=6-5", 1000));
        assertNull(proxy.parseRangeHeader("bytes=0-", 0));
        try {
            // A bound that is not a number throws NumberFormatException rather than returning
            // null.
            proxy.parseRangeHeader("bytes=a-5", 1000);
            fail("parsed");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void mediaInputStreamReadsItsLengthAndNoLess() throws Exception {
        // A length of 4 caps the stream: a read into a 100-byte buffer gets only 4 bytes, and the
        // next read returns -1.
        MediaInputStream bounded = new MediaInputStream(new MediaStream(page.getPath(), MediaStream.SourceType.DCF, null), 4, null);
        byte[] buffer = new byte[100];
        assertEquals(4, bounded.read(buffer));
        assertEquals(-1, bounded.read());
        assertArrayEquals(PAGE.substring(0, 4).getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(buffer, 4));

        // Declaring one byte more than the file holds: the first read returns the page's 24 bytes,
        // and the next throws IOException instead of returning -1.
        MediaInputStream tooLong = new MediaInputStream(new MediaStream(page.getPath(), MediaStream.SourceType.DCF, null), PAGE.length() + 1, null);
        assertEquals(PAGE.length(), tooLong.read(buffer));
        try {
            tooLong.read(buffer);
            fail("read past the stream");
        } catch (IOException expected) {
            assertEquals("Inconsistent stream lengths", expected.getMessage());
        }
    }
}
