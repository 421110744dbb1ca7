/*
 * Robolectric tests drive RNLstDrmModule through RecordingHost. Each test calls a module method
 * with a map built from JSON by ExampleHost.map, then takes the result event by name, in order,
 * from the host's queue. Licence requests go through the system HTTPS proxy properties to a local
 * LicenseServer, which records the CONNECT line. A test can then check, with no network, which
 * host the module tried and which content id it logged. Tests that expect to reach the licence
 * server call startServer first, and tearDown clears the proxy properties that
 * acquireThroughRefusingServer sets.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReadableMap;
import com.quasaza.wasabi.Runtime;

import drmtoken.LicenseServer;

import examples.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.reactlibrary.RecordingHost.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RNLstDrmRuntimeTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();
    private RecordingHost host;
    private RNLstDrmModule drm;

    @Before
    public void setUp() {
        host = new RecordingHost();
        // The module registered as RNLstDrm is cast to RNLstDrmModule, so any other class under
        // that name fails setUp with a ClassCastException.
        drm = (RNLstDrmModule) host.modules.get("RNLstDrm");
    }

    @After
    public void tearDown() {
        // These are cleared after every test so that the proxy set by acquireThroughRefusingServer
        // does not leak into later tests running in the same JVM.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void startServer(int requestId) throws Exception {
        drm.startServer(ExampleHost.map("{\"schoolId\": 7, \"studentId\": 11, \"requestId\": " + requestId + "}"));
        ReadableMap event = host.next("lstDrmStartServerResult");
        assertEquals("success", event.getString("result"));
        // Numbers arrive as doubles, so requestId 4 comes back as 4.0 and is cast to int for the
        // comparison.
        assertEquals(requestId, (int) event.getDouble("requestId"));
    }

    @Test
    public void startServerPersonalizesOnceAndAnswersWithTheRequestId() throws Exception {
        startServer(4);
        Object nodeId = Runtime.getProperty(Runtime.Property.NEMO_DEVICE_ID);
        startServer(5);
        // The Runtime stub writes a new random id on each personalize, so an equal id shows that
        // the second startServer did not personalize again.
        assertEquals(nodeId, Runtime.getProperty(Runtime.Property.NEMO_DEVICE_ID));
    }

    @Test
    public void startServerWithoutStudentIdIsAProgrammingError() throws Exception {
        startServer(9);
        drm.startServer(ExampleHost.map("{\"schoolId\": 7, \"requestId\": 4}"));
        ReadableMap event = host.next("lstDrmStartServerResult");
        assertEquals("failure", event.getString("result"));
        assertEquals(104, errorCode(event));
        // The failure event carries requestId -1, not the 4 that was passed in.
        assertEquals(-1, (int) event.getDouble("requestId"));
    }

    private ReadableMap acquireThroughRefusingServer(String json, String contentId) throws Exception {
        LicenseServer server = new LicenseServer(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS goes through a proxy at the LicenseServer's own port, so the module's connection
        // to the licence host arrives there as a CONNECT request.
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        drm.acquireLicense(ExampleHost.map(json));
        ReadableMap event = host.next("lstDrmAcquireLicenseResult");
        assertTrue(server.refused.contains("CONNECT api.drmtoken.example:443 HTTP/1.1"));
        assertTrue(ShadowLog.getLogsForTag("LstMarlinDrm").stream()
                .anyMatch(log -> log.msg.equals("Checking for license for content ID " + contentId)));
        return event;
    }

    @Test
    public void acquireLicenseForATrialUserIsRefusedByTheLicenseServer() throws Exception {
        startServer(4);
        ReadableMap event = acquireThroughRefusingServer(
                "{\"lr_token\": \"t\", \"schoolId\": 7, \"courseId\": 5, \"slideId\": 1, \"drmSessionId\": 2}",
                "urn:marlin:kid:fc34120000000000000007" + "0100000005");
        assertEquals("failure", event.getString("result"));
        assertEquals(116, errorCode(event));
        assertEquals(2, (int) event.getDouble("drmSessionId"));
    }

    @Test
    public void acquireLicenseForAPaidUserWithMockTestZeroTakesTheCourse() throws Exception {
        startServer(4);
        ReadableMap event = acquireThroughRefusingServer(
                "{\"lr_token\": \"t\", \"schoolId\": 7, \"courseId\": 5, \"mocktestId\": 0, \"isTrialUser\": 0, \"slideId\": 1, \"drmSessionId\": 2}",
                "urn:marlin:kid:fcabef0000000000000007" + "0100000005");
        assertEquals(116, errorCode(event));
    }

    @Test
    public void acquireLicenseRefusesMissingIdsAndARuntimeNotPersonalized() throws Exception {
        // as in a new process: the runtime's folder holds no node id yet
        Runtime.initialize(tempFolder.newFolder().getPath());
        // Without courseId this gives 104 even though the runtime is not personalized, so the
        // module checks the ids before it checks personalization.
        drm.acquireLicense(ExampleHost.map("{\"lr_token\": \"t\", \"schoolId\": 7, \"slideId\": 1, \"drmSessionId\": 2}"));
        assertEquals(104, errorCode(host.next("lstDrmAcquireLicenseResult")));

        drm.acquireLicense(ExampleHost.map("{\"lr_token\": \"t\", \"schoolId\": 7, \"courseId\": 5, \"slideId\": 1, \"drmSessionId\": 2}"));
        assertEquals(118, errorCode(host.next("lstDrmAcquireLicenseResult")));
    }
}
