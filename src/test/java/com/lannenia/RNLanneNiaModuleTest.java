/*
 * Writes Android log lines into the file named by LOGCAT_BUFFER and checks what the log module,
 * reached through a RecordingHost, collects from that file and that clearing empties it. The
 * buffer is emptied before each test.
 */
package com.lannenia;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.reactlibrary.RecordingHost;

import examples.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RNLanneNiaModuleTest {
    private final File buffer = new File(System.getenv("LOGCAT_BUFFER"));
    private RecordingHost host;
    private RNLanneNiaModule logs;

    @Before
    public void setUp() throws Exception {
        ExampleHost.logToLogcat();
        // Truncating the shared buffer keeps lines from earlier tests out of the collected result.
        Files.write(buffer.toPath(), new byte[0]);
        host = new RecordingHost();
        logs = (RNLanneNiaModule) host.modules.get("RNLanneNia");
    }

    @Test
    public void collectGivesWarningsAndUpNewestFirst() throws Exception {
        Log.w("Player", "first");
        Log.w("Player", "second");
        Log.w("Player", "third");
        Log.d("Player", "debug");
        Log.e("Player", "fourth");
        // With five lines logged and numOfLines 2, the debug line is left out and only the two
        // newest of warning level or above come back, newest first: the E line, then the last W
        // line.
        logs.collectLanneNia(ExampleHost.map("{\"numOfLines\": 2}"));
        ReadableMap event = host.next("lstCollectLogsResult");
        assertEquals("success", event.getString("result"));
        assertEquals("E/Player: fourth\nW/Player: third\n", event.getMap("params").getString("lanneNia"));
    }

    @Test
    public void clearEmptiesTheLog() throws Exception {
        Log.w("Player", "first");
        logs.clearLanneNia(ExampleHost.map("{}"));
        // Clearing does not finish before the call returns, so the test polls up to 100 times at
        // 50 ms, about five seconds, for the file to become empty.
        for (int tries = 0; tries < 100 && buffer.length() > 0; tries++) {
            Thread.sleep(50);
        }
        assertEquals(0, buffer.length());
    }
}
