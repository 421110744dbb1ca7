/*
 * Connects a React Native app to a DRM runtime and local content proxies. Each bridge method
 * starts a worker thread and converts the ReadableMap input to JSON. A private routine then does
 * the work and reports back only by emitting a device event whose "result" is "success" or
 * "failure", with an error map on failure. startServer initializes and personalizes the runtime.
 * acquireLicense checks the displays and DRM support, builds a content id and uses a cached
 * license or fetches a token over HTTP. startPlay stops running proxies and returns a localhost
 * URL from a playlist proxy or a multi-file proxy. The slideId and drmSessionId fields are
 * overwritten by each request and stamped on every later event, including asynchronous proxy and
 * display errors.
 */
package com.reactlibrary;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.util.Log;
import android.view.Display;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quasaza.wasabi.ErrorCodeException;
import com.quasaza.wasabi.Runtime;
import com.quasaza.wasabi.licensestore.License;
import com.quasaza.wasabi.licensestore.LicenseStore;
import com.quasaza.wasabi.media.PlaylistProxy;
import com.quasaza.wasabi.media.PlaylistProxyListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNLstDrmModule extends ReactContextBaseJavaModule implements PlaylistProxyListener {
    /**
     * Tag for every android Log call in this class; the System.out and printStackTrace output
     * elsewhere does not carry it.
     */
    private final String LOGTAG = "LstMarlinDrm";

    /**
     * Guards runtime initialization and personalization across module instances; it is set and
     * cleared only inside lstStartServer, on the success path and in both catch blocks.
     */
    private static boolean isPersonalizing = false;

    // keeps track with runtime has been started successfully
    private boolean isStarted = false;

    // ArrayList to keep track of multiple PlaylistProxy instances.
    private ArrayList<PlaylistProxy> playerProxyList = new ArrayList<PlaylistProxy>();

    /**
     * At most one multi-file proxy is held at a time; getMultiFileProxyUrl replaces it when its
     * source differs, and stopMultiFileProxy stops it and sets it back to null.
     */
    private MultiFileProxy multiFileProxy;

    /**
     * Non-null once screen-capture detection has registered its listener, and then used as the
     * flag that blocks a second registration.
     */
    private DisplayManager.DisplayListener screenCaptureListener = null;

    /**
     * Kept to reach the app-private directory, the display service and the JS event emitter.
     */
    private ReactApplicationContext reactContext = null;

    /**
     * Filled from the latest request map; lstStartServer and lstAcquireLicense both overwrite
     * them, so their values belong to whichever call ran last.
     */
    private int schoolId = 0;
    private int courseId = 0;
    private int bundleId = 0;
    private int mocktestId = 0;
    private int studentId = 0;

    /**
     * Start at -1 until a request sets them; lstAcquireLicense and lstStartPlay set slideId and
     * drmSessionId, lstStartServer sets drmRequestId, and asynchronous errors report whatever
     * values were stored last.
     */
    private int slideId = -1;
    private int drmSessionId = -1;
    private int drmRequestId = -1;

    /**
     * Top-level codes written to "errorCode" by createErrorObject; the paired "subErrCode" holds a
     * runtime error code or HTTP status where one exists, else -1.
     */
    private int START_SERVER_FAIL = 100;
    private int START_PLAY_FAIL = 101;
    private int STOP_PLAY_FAIL = 102;
    private int ACQUIRE_LICENSE_FAIL = 103;
    private int PROGRAMMING_ERROR = 104;
    private int NULL_PTR_EXCEPTION = 105;
    private int GENERIC_EXCEPTION = 106;
    private int HTTP_EXCEPTION = 107;
    private int WASABI_EXCEPTION = 108;
    private int INVALID_PROXY_URL = 109;
    private int PORT_NOT_AVAILABLE = 110;
    private int MULTIPROXY_START_FAILED = 111;
    private int MULTIPROXY_SERVE_FAILED = 112;
    private int FILE_ACCESS_FAILED = 113;
    private int PERSONALIZATION_EXCEPTION = 114;
    private int LICENSE_ACQUISITION_EXCEPTION = 115;
    private int LICENSE_FETCH_EXCEPTION = 116;
    private int INVALID_LICENSE_EXCEPTION = 117;
    private int GETTING_NEMO_NODE_ID_FAILED = 118;
    private int SCREEN_CAPTURE_RESTRICTED = 119;
    private int UNSECURE_DEVICE = 120;

    /**
     * Return value of the two proxy-URL helpers: a non-null proxyUrl means success, with -1 codes
     * and empty strings; a null proxyUrl means failure, and lstStartPlay passes the codes and
     * texts to createErrorObject.
     */
    private class proxyResult {
        String proxyUrl;
        int    errorCode;
        int    subErrCode;
        String errExplain;
        String exceptionTrace;

        proxyResult (String proxyUrl, int errorCode, int subErrCode, String errExplain, String exceptionTrace) {
            this.proxyUrl = proxyUrl;
            this.errorCode = errorCode;
            this.subErrCode = subErrCode;
            this.errExplain = errExplain;
            this.exceptionTrace = exceptionTrace;
        }
    }

    /**
     * Values of the "mtype" input; lstStartPlay accepts only 2, 4, 8, 10, 12, 15, 17, 19 and 21,
     * and answers any other value with a PROGRAMMING_ERROR failure event.
     */
    private int MEDIATYPE_UNENCRYPTED_IMAGE = 1;
    private int MEDIATYPE_DCF_IMAGE = 2;
    private int MEDIATYPE_UNENCRYPTED_PDF = 3;
    private int MEDIATYPE_DCF_PDF = 4;
    private int MEDIATYPE_YOUTUBE_VIDEO = 5;
    private int MEDIATYPE_VIMEO_VIDEO = 6;
    private int MEDIATYPE_UNENCRYPTED_DASH = 7;
    private int MEDIATYPE_CENC_DASH = 8;
    private int MEDIATYPE_UNENCRYPTED_ADASH = 9;
    private int MEDIATYPE_CENC_ADASH = 10;
    private int MEDIATYPE_HLS = 11;
    private int MEDIATYPE_CENC_M4F = 12;
    private int MEDIATYPE_SECTION_QUIZ = 13;
    private int MEDIATYPE_UNENCRYPTED_HTML = 14;
    private int MEDIATYPE_DCF_HTML = 15;
    private int MEDIATYPE_UNENCRYPTED_SCORM = 16;
    private int MEDIATYPE_DCF_SCORM = 17;
    private int MEDIATYPE_UNENCRYPTED_TINCAN = 18;
    private int MEDIATYPE_DCF_TINCAN = 19;
    private int MEDIATYPE_AUDIO_ONLY_HLS = 20;
    private int MEDIATYPE_AUDIO_CENC_M4F = 21;

    public RNLstDrmModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Only a JSONException from converting the input is caught here; it is reported with requestId
     * -1 because the request id was never parsed.
     */
    @ReactMethod
    public void startServer(final ReadableMap inputs) {

        // run the long-lasting task in a separate thread to immediately return control to caller
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstStartServer(convertMapToJson(inputs));
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap params = createErrorObject(START_SERVER_FAIL, -1, "exception in lstStartServer", "startServer", getStackTrace(e));
                    sendStartServerResult("failure", params, -1);
                }
            }
        });
        t.start();
        // startServerResult is returned from lstStartServer
    }

    /**
     * On conversion failure the failure event carries slideId and drmSessionId -1, since neither
     * was read from the input.
     */
    @ReactMethod
    public void startPlay(final ReadableMap inputs) {

        // run the long-lasting task in a separate thread to immediately return control to caller
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstStartPlay(convertMapToJson(inputs));
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap params = createErrorObject(START_PLAY_FAIL, -1, "exception in lstStartPlay", "startPlay", getStackTrace(e));
                    sendStartPlayResult("failure", params, -1,-1);
                }
            }
        });
        t.start();
        // startPlayResult is returned from lstStartPlay
    }

    /**
     * Conversion failure is reported with -1 ids; a missing stop flag inside lstStopPlay returns
     * without any event.
     */
    @ReactMethod
    public void stopPlay(final ReadableMap inputs) {

        // run the long-lasting task in a separate thread to immediately return control to caller
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstStopPlay(convertMapToJson(inputs));
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap params = createErrorObject(STOP_PLAY_FAIL, -1, "exception in lstStopPlay", "stopPlay", getStackTrace(e));
                    sendStopPlayResult("failure", params, -1, -1);
                }
            }
        });
        t.start();
        // No return of stopPlayResult here
    }

     /**
      * On conversion failure the failure event carries -1 ids; every other outcome is reported
      * from lstAcquireLicense.
      */
     @ReactMethod
    public void acquireLicense(final ReadableMap inputs) {

        // run the long-lasting task in a separate thread to immediately return control to caller
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstAcquireLicense(convertMapToJson(inputs));
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap params = createErrorObject(ACQUIRE_LICENSE_FAIL, -1, "exception in lstAcquireLicense", "acquireLicense", getStackTrace(e));
                    sendAcquireLicenseResult("failure", params, -1,-1);
                }
            }
        });
        t.start();
        // getLicenseResult is returned from lstAcquireLicense
    }

    /**
     * Emits no event at all; success or failure is visible only in the printed stack traces.
     */
    @ReactMethod
    public void purgeLicenses() {

        // run the long-lasting task in a separate thread to immediately return control to caller
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lstPurgeLicenses();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        // No return of purge license result here
    }

    /**
     * Only whether the constructor succeeds matters: the instance is released at once so no DRM
     * object stays open, and any exception, of any type, yields false.
     */
    private boolean isDeviceSecure() {

        // creating a MediaDrm instance fails when the DRM scheme is not supported
        try {
            MediaDrm mediaDrm = new MediaDrm(new UUID(-1301668207276963122L, -6645017420763422227L));
            mediaDrm.release();

            System.out.println("Device Secure. DRM Supported");
            return true;
        } catch (Exception e) {
            System.out.println("Device Not Secure. DRM Error. Failed - 1!!!!!!!");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes each enumerated license in its own try so one failed removal does not stop the rest;
     * a null array skips removal but expired licenses are still expunged.
     */
    private void lstPurgeLicenses() {

        try {
            LicenseStore store = new LicenseStore();
            License[] allLicenses = store.enumerateLicenses(0);
            if (allLicenses != null) {
                for (int i = 0;i < allLicenses.length;++i) {
                    try {
                        store.removeLicense(allLicenses[i].getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            store.expungeExpiredLicenses();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file is skipped without error; the boolean from delete() is not checked, so only
     * the attempt is logged.
     */
    private void deleteFile(String filePath) {
        Log.e(LOGTAG, "Trying to delete file " + filePath);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Log.e(LOGTAG, "File " + filePath + " is present and deleting");
                file.delete();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to delete file " + filePath);
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the module together with lstStartPlay and lstStopPlay, so these never
     * overlap. The ids are parsed before the isStarted check, so a repeated call still answers
     * with its own requestId.
     */
    private synchronized void lstStartServer(JSONObject jsonObj) {

        Log.d(LOGTAG, "lstStartServer");
        try {
            // courseId and mocktestId are reset to -1 here; lstAcquireLicense sets them again from
            // its own input.
            schoolId   = jsonObj.getInt("schoolId");
            courseId   = -1;
            mocktestId = -1;
            studentId  = jsonObj.getInt("studentId");
            drmRequestId  = jsonObj.getInt("requestId");
        } catch (Exception e) {
            WritableMap params = createErrorObject(PROGRAMMING_ERROR, -1, "mandatory parameters missing", "lstStartServer", getStackTrace(e));
            sendStartServerResult("failure", params, -1);
            return;
        }
        // isStarted becomes true only after a successful initialization, so a failed attempt
        // leaves it false and the next call tries again.
        if (isStarted) {
            Log.d(LOGTAG, "Server already running");
            sendStartServerResult("success", null, drmRequestId);
            return;
        }


        // The app-private "wasabi" directory is the runtime's storage root; getDir creates it when
        // it does not exist yet.
        ContextWrapper ctx = this.reactContext;

        try {
            Log.e(LOGTAG, ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());

            // isPersonalizing is static, so it is shared by every module instance. A call from
            // another instance made while personalization is running returns here without sending
            // any result event. The caller then only hears from the first call.
            if (isPersonalizing) {
                Log.e(LOGTAG, "isPersonalizing already in progress, wait for personalization to complete");
                return;
            }

            isPersonalizing = true;
            Log.e(LOGTAG, "Starting to initialize");
            // Initialization has to come before isPersonalized and personalize, which work on the
            // runtime this call sets up.
            Runtime.initialize(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());
            Log.e(LOGTAG, "Starting to initialize - done");
            if (!Runtime.isPersonalized()) {
                Log.e(LOGTAG, "Personalizing");
                Runtime.personalize();
                Log.e(LOGTAG, "Personalizing success");
            } else {
                Log.e(LOGTAG, "Already personalized");
            }
            isPersonalizing = false;

        } catch (ErrorCodeException e) {
            isPersonalizing = false;
            e.printStackTrace();
            Log.e(LOGTAG, "runtime initialization or personalization error: " + e.getLocalizedMessage());
            // Builds "text (Recommendation: advice)" from the runtime's explanation, or a single
            // space when it has none.
            String explain = (e.getExplanation() != null) ? (e.getExplanation().getText() +
                    " (Recommendation: " + e.getExplanation().getRecommendationText() + ")") : " ";

            // Removes the four stored runtime and license databases, so the next startServer
            // initializes without them; errors here are logged and do not change the failure event
            // sent below.
            try {
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/db0.ExpressPlay.storage");
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/db0.storage");
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/LicenseStore.ExpressPlay.db");
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/LicenseStore.db");
            } catch (Exception ex) {
                Log.e(LOGTAG, "Deleting DRM DB failed");
                ex.printStackTrace();
            }

            WritableMap params = createErrorObject(PERSONALIZATION_EXCEPTION, e.getErrorCode(), explain, "lstStartServer",
                    e.getLocalizedMessage() + " " + getStackTrace(e));
            sendStartServerResult("failure", params, drmRequestId);
            return;

        } catch (Exception e) {
            Log.e(LOGTAG, "Exception during personalization");
            isPersonalizing = false;
            e.printStackTrace();

            try {
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/db0.ExpressPlay.storage");
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/db0.storage");
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/LicenseStore.ExpressPlay.db");
                deleteFile(ctx.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath() + "/LicenseStore.db");
            } catch (Exception ex) {
                Log.e(LOGTAG, "Deleting DRM DB failed");
                ex.printStackTrace();
            }

            WritableMap params = createErrorObject(PERSONALIZATION_EXCEPTION, -1, "Uncaptured generic exception", "lstStartServer", getStackTrace(e));
            sendStartServerResult("failure", params, drmRequestId);
            return;
        }

        isStarted = true;
        sendStartServerResult("success", null, drmRequestId);
    }

    /**
     * Not synchronized, unlike start, stop and play. It validates the input, checks screens and
     * DRM support, builds the content id, uses a cached license if one exists, and otherwise
     * fetches a token and processes it. Exactly one result event is sent on each path that returns
     * normally.
     */
    private void lstAcquireLicense(JSONObject jsonObj) {

        String authToken, contentId, drmTokenUrl, qrToken;
        int isTrialUser;

        try {
            // lr_token, schoolId, slideId and drmSessionId are mandatory. Numbers arrive as
            // doubles from convertMapToJson and getInt truncates them, so 42.0 becomes 42. If a
            // field fails before slideId is read, the failure event carries the slideId and
            // drmSessionId of an earlier request.
            authToken  = jsonObj.getString("lr_token");
            schoolId   = jsonObj.getInt("schoolId");
            mocktestId = -1;
            slideId         = jsonObj.getInt("slideId");
            drmSessionId    = jsonObj.getInt("drmSessionId");

            qrToken = "";
            try {
                qrToken = jsonObj.getString("qr_token");
            } catch(Exception e) {
                // qr_token is optional
            }

            try {
                mocktestId = jsonObj.getInt("mocktestId");
            } catch (Exception e) {
                mocktestId = -1;
            }

            try {
                courseId = jsonObj.getInt("courseId");
            } catch (Exception e) {
                courseId = -1;
            }

            try {
                bundleId = jsonObj.getInt("bundleId");
            } catch (Exception e) {
                bundleId = -1;
            }

            // A missing isTrialUser counts as 1, so the license is requested as a trial license
            // with is_paid=0.
            try {
                isTrialUser = jsonObj.getInt("isTrialUser");
            } catch (Exception e) {
                isTrialUser = 1;
                Log.d(LOGTAG, "isTrialUser not present. considering as trial user. requesting lisense for trial user");
            }

            // Example: courseId 0 and no mocktestId gives mocktestId -1; both are 0 or less, so
            // the request fails with PROGRAMMING_ERROR before any screen or DRM check.
            if (mocktestId <= 0 && courseId <= 0) {

                Log.e(LOGTAG, "Invalid params. acquire license failed. courseId and mocktestId missing");
                WritableMap params = createErrorObject(PROGRAMMING_ERROR, -1, "Parameter error: Both courseId and mocktestId invalid", "lstAcquireLicense", " ");
                sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
                return;
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Invalid params. acquire license failed");
            WritableMap params = createErrorObject(PROGRAMMING_ERROR, -1, "mandatory parameter missing", "lstAcquireLicense", getStackTrace(e));
            sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
            return;
        }

        // Every display the system reports is examined, including ones added by mirroring or
        // recording.
        Display[] allScreens = ((DisplayManager)this.reactContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();

        // With more than one display, a display counts only when both its height and width are
        // above 0, and two or more such displays fail the request. The collected details go back
        // as exceptionTrace; if reading a display throws, the count reached so far decides.
        if(allScreens.length > 1)
        {
            System.out.println("LstDrm Multiple Screens detected, Verifying !!!! " + allScreens.length);
            int validScreenCount = 0;
            String strDisplay = " displayLength: " + allScreens.length + "\n";

            try {

                for(int i = 0; i < allScreens.length; i++)
                {
                    Display screen = allScreens[i];

                    strDisplay = strDisplay + "Display details of display : " + i + "\n";
                    strDisplay = strDisplay + "State : " + screen.getState() + "\n";
                    strDisplay = strDisplay + "Display Id : " + screen.getDisplayId() + "\n";
                    strDisplay = strDisplay + "Display Height : " + screen.getHeight() + "\n";
                    strDisplay = strDisplay + "Display Width : " + screen.getWidth() + "\n";
                    strDisplay = strDisplay + "Display Name : " + screen.getName() + "\n";
                    strDisplay = strDisplay + "Display Validity : " + screen.isValid() + "\n";
                    strDisplay = strDisplay + "Display String obj : " + screen.toString() + "\n";

                    if(screen.getHeight() > 0 && screen.getWidth() > 0)
                        ++validScreenCount;

                }
            } catch (Exception e) {
                e.printStackTrace();
                strDisplay = strDisplay + getStackTrace(e);
            }

            if(validScreenCount > 1)
            {
                WritableMap params = createErrorObject(this.UNSECURE_DEVICE, -1, "Security error multiple screens", "lstAcquireLicense", strDisplay);
                sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
                return;
            }
        }

        // Runs after the screen check, so a device with several displays is reported as multiple
        // screens even when it also lacks DRM support.
        if(!isDeviceSecure()) {
            WritableMap params = createErrorObject(UNSECURE_DEVICE, -1, "Security error drm not supported", "lstAcquireLicense", "Security error drm not supported");
            sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
            return;
        }

        // Both values are reassigned in every branch below; isPaid is then set to 0 for trial
        // users.
        String type = "02";
        int isPaid = 1;

        // A mock test id above 0 takes precedence over courseId, as in the token url below. The
        // earlier check already rejected the case where both are 0 or less.
        if (mocktestId > 0) {
            type = "02";
            isPaid = 1;
            // %08d pads to eight digits: mocktestId 345 gives "00000345" and so the content part
            // "0200000345".
            contentId = type + String.format("%08d", mocktestId);
        } else {
            if (courseId == -1) {
                WritableMap params = createErrorObject(PROGRAMMING_ERROR, -1, "Both courseId and mocktestId invalid", "lstAcquireLicense", " ");
                sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
                return;
            }
            type = "01";
            isPaid = 1;
            contentId = type + String.format("%08d", courseId);
        }

        // schoolId 7 gives "00000007"; ids longer than eight digits are not cut, so the content id
        // grows.
        String schoolKey = String.format("%08d", schoolId);

        // The id is a fixed prefix chosen by the trial flag, then the eight-digit school key, then
        // the ten-character type-and-id part. Example: schoolId 7 and courseId 42 end in
        // "000000070100000042".
        if(isTrialUser == 1)
            contentId = "urn:marlin:kid:fc34" + "12" + "00000000" + schoolKey + contentId;
        else
            contentId = "urn:marlin:kid:fcabef" + "00" + "000000" + schoolKey + contentId;

        try {
            // try to check if cached license available
            Log.d(LOGTAG, "Checking for license for content ID " + contentId);
            // Any exception from the check means no cached license, and the method falls through
            // to the network fetch; returning normally means a usable license is stored.
            Runtime.checkLicense(contentId);
            WritableMap params = Arguments.createMap();
            params.putString("type", "cached license");
            sendAcquireLicenseResult("success", params, slideId, drmSessionId);
            return;
        } catch (Exception e) {
            Log.d(LOGTAG, "License not available. Acquring license");
        }

        String nemoId = null;
        try {
            Log.e(LOGTAG, "Getting Nemo ID");
            // The device id read here is sent as the nemoid query parameter so the token is issued
            // for this device.
            nemoId = (String)Runtime.getProperty(Runtime.Property.NEMO_DEVICE_ID);
        }
        catch (ErrorCodeException e) {
            Log.e(LOGTAG, "getting nemo nodeid failed");
            String explain = (e.getExplanation() != null) ? (e.getExplanation().getText() +
                    " (Recommendation: " + e.getExplanation().getRecommendationText() + ")") : " ";
            WritableMap params = createErrorObject(GETTING_NEMO_NODE_ID_FAILED, e.getErrorCode(), explain, "lstAcquireLicense",
                    "getting nemo nodeId failed. acquire license failed " + getStackTrace(e));

            sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
            return;
        }

        // any non-zero trial flag requests an unpaid license
        if (isTrialUser != 0)
            isPaid = 0;

        // The id parameter follows the same mocktest-first rule as contentId, and qr_token is
        // appended only when a non-empty value was given.
        if (mocktestId > 0) {
            if(!qrToken.isEmpty())
                drmTokenUrl = "https://api.drmtoken.example/drm/getNewDRMToken?mock_test_id=" + mocktestId + "&contentId=" + contentId + "&nemoid=" + nemoId + "&is_paid=" + isPaid + "&qr_token=" + qrToken;
            else
                drmTokenUrl = "https://api.drmtoken.example/drm/getNewDRMToken?mock_test_id=" + mocktestId + "&contentId=" + contentId + "&nemoid=" + nemoId + "&is_paid=" + isPaid;
        } else {
            if(!qrToken.isEmpty())
                drmTokenUrl = "https://api.drmtoken.example/drm/getNewDRMToken?course_id=" + courseId + "&contentId=" + contentId +  "&nemoid=" + nemoId + "&is_paid=" + isPaid + "&qr_token=" + qrToken;
            else
                drmTokenUrl = "https://api.drmtoken.example/drm/getNewDRMToken?course_id=" + courseId + "&contentId=" + contentId +  "&nemoid=" + nemoId + "&is_paid=" + isPaid;
        }

        // A new client is built for each request with a 30 s read timeout; its executor is shut
        // down after each response is handled so its threads do not linger.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // noCache and noStore send every request to the server and keep the token out of any HTTP
        // cache; lr_token is sent as a bearer token.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().noStore().build())
                .url(drmTokenUrl)
                .addHeader("Authorization", "Bearer " + authToken)
                .build();

        String licenseToken;
        Response response;

        try {
            response = httpClient.newCall(request).execute();
            Log.d(LOGTAG, "HTTP resp : " + response);
            // A 202 status counts as success with no license needed; any status other than 200 or
            // 202 fails, with the status itself as subErrCode.
            if (response.code() == 202) {
                // License not required
                WritableMap params = Arguments.createMap();
                params.putString("type", "License not required");
                sendAcquireLicenseResult("success", params, slideId, drmSessionId);
                response.close();
                httpClient.dispatcher().executorService().shutdown();
                return;
            } else if (response.code() != 200) {
                // HTTP error
                WritableMap params = createErrorObject(LICENSE_FETCH_EXCEPTION, response.code(),
                        "HTTP response invalid. acquire license failed : status code " + response.code(), "lstAcquireLicense",
                        "HTTP response invalid. acquire license failed : status code " + response.code());
                sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
                response.close();
                httpClient.dispatcher().executorService().shutdown();
                return;
            } else {

                // The body is read in full before close, since a closed response can no longer be
                // read.
                licenseToken = response.body().string();
                response.close();
                httpClient.dispatcher().executorService().shutdown();
                // An empty or all-whitespace body fails as INVALID_LICENSE_EXCEPTION, because the
                // runtime has no token to process.
                if ((licenseToken == null || licenseToken.trim().length() <= 0)) {
                    Log.e(LOGTAG, "acquire license failed, licenseToken is invalid");
                    WritableMap params = createErrorObject(INVALID_LICENSE_EXCEPTION, -1,
                            "HTTP response valid. Acquire license failed. Entity is null ", "lstAcquireLicense",
                            "HTTP response invalid. acquire license failed. Entity is null");
                    sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
                    return;
                }
            }
        } catch (IOException e) {
            Log.e(LOGTAG, "HTTP exception. acquire license failed");
            WritableMap params = createErrorObject(LICENSE_FETCH_EXCEPTION, -1,
                    "HTTP exception. Acquire license failed. IOException", "lstAcquireLicense",
                    "HTTP exception. acquire license failed. IOException " + getStackTrace(e));
            sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
            return;
        }

        // Timestamp used only for the elapsed-milliseconds log line after processing.
        long timeBeforeProcessingServiceToken = System.currentTimeMillis();
        try {
            Log.d(LOGTAG, "processServiceToken");
            // Only ErrorCodeException is caught and reported here; a runtime error code goes out
            // as subErrCode.
            Runtime.processServiceToken(licenseToken);
            Log.d(LOGTAG, "License successfully acquired in (ms): " + (System.currentTimeMillis() - timeBeforeProcessingServiceToken));
        } catch (ErrorCodeException e) {
            Log.e(LOGTAG, "Could not acquire the license from the license acquisition token - exiting");
            String explain = (e.getExplanation() != null) ? (e.getExplanation().getText() +
                    " (Recommendation: " + e.getExplanation().getRecommendationText() + ")") : " ";
            e.printStackTrace();
            WritableMap params = createErrorObject(LICENSE_ACQUISITION_EXCEPTION, e.getErrorCode(), explain, "lstAcquireLicense",
                    "License processing failed " + getStackTrace(e));
            sendAcquireLicenseResult("failure", params, slideId, drmSessionId);
            return;
        }

        // The "type" string tells the caller which success path was taken: "cached license",
        // "License not required" or "New License".
        WritableMap params = Arguments.createMap();
        params.putString("type", "New License");

        sendAcquireLicenseResult("success", params, slideId, drmSessionId);
    }

    /**
     * Stops both proxy kinds before parsing, so even a request that then fails leaves no earlier
     * playback proxy running. sthHtml is mandatory for every media type, although only the
     * multi-file path uses it.
     */
    private synchronized void lstStartPlay(JSONObject jsonObj) {
        String url;
        int    mtype;
        Log.d(LOGTAG, "lstStartPlay ");

        stopAllProxies(true, true);

        try {
            url         =  jsonObj.getString("url");
            mtype       = jsonObj.getInt("mtype");
            slideId     = jsonObj.getInt("slideId");
            drmSessionId= jsonObj.getInt("drmSessionId");
            String sthHtml = jsonObj.getString("sthHtml");

            try {
                String queryPara = jsonObj.getString("querypara");
                url = url + "?" + queryPara;
            } catch(Exception e) {
                // querypara is optional
            }

            proxyResult result = null;
            WritableMap params = Arguments.createMap();

            // The proxy serves DASH as an HLS playlist, so the reply changes mtype: 8 comes back
            // as 11 and 10 comes back as 20. All other accepted types are returned unchanged.
            if (mtype == MEDIATYPE_CENC_DASH || mtype == MEDIATYPE_CENC_ADASH) {
                result = getSingleFileProxyUrl(url, ContentTypes.DASH, PlaylistProxy.MediaSourceType.DASH, mtype);
                if(mtype == MEDIATYPE_CENC_DASH)
                    mtype = MEDIATYPE_HLS;
                else
                    mtype = MEDIATYPE_AUDIO_ONLY_HLS;
            } else if (mtype == MEDIATYPE_CENC_M4F || mtype == MEDIATYPE_AUDIO_CENC_M4F) {
                result = getSingleFileProxyUrl(url, ContentTypes.M4F, PlaylistProxy.MediaSourceType.SINGLE_FILE, mtype);
            } else if (mtype == MEDIATYPE_DCF_PDF || mtype == MEDIATYPE_DCF_IMAGE) {
                result = getSingleFileProxyUrl(url, ContentTypes.DCF, PlaylistProxy.MediaSourceType.SINGLE_FILE, mtype);
            } else if (mtype == MEDIATYPE_DCF_HTML || mtype == MEDIATYPE_DCF_SCORM || mtype == MEDIATYPE_DCF_TINCAN) {
                result = getMultiFileProxyUrl(url, mtype, sthHtml);
            } else {
                WritableMap params1 = createErrorObject(PROGRAMMING_ERROR, -1, "Invalid mType " + mtype + " to get access url", "lstStartPlay", " ");
                sendStartPlayResult("failure", params1, slideId, drmSessionId);
                return;
            }

            // Every branch that reaches this line has assigned result, so only its proxyUrl
            // decides between the success and failure event.
            if(result.proxyUrl != null) {
                params.putString("url", result.proxyUrl);
                params.putInt("mtype", mtype);
                sendStartPlayResult("success", params, slideId, drmSessionId);
                return;
            } else {
                WritableMap params1 = createErrorObject(result.errorCode, result.subErrCode, result.errExplain, "getProxyUrl", result.exceptionTrace);
                sendStartPlayResult("failure", params1, slideId, drmSessionId);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap params = createErrorObject(GENERIC_EXCEPTION, -1, "Getting access URL failed", "lstStartPlay",
                    "Exception in getting accessUrl :  " + getStackTrace(e));
            sendStartPlayResult("failure", params, slideId, drmSessionId);
            return;
        }
    }

    /**
     * A missing or non-boolean flag returns after printing the trace, with no event. The success
     * event carries slideId -1 and the drmSessionId of the last license or play request.
     */
    private synchronized void lstStopPlay(JSONObject jsonObj) {
        boolean stopMultiFileProxy;
        boolean stopSingleFileProxy;

        Log.d(LOGTAG, "lstStopPlay");
        try {
            stopMultiFileProxy =  jsonObj.getBoolean("stopMultiFileProxy");
            stopSingleFileProxy =  jsonObj.getBoolean("stopSingleFileProxy");
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Each flag decides whether its proxies stop: stopSingleFileProxy the playlist proxies,
        // stopMultiFileProxy the multi-file proxy.
        stopAllProxies(stopMultiFileProxy, stopSingleFileProxy);

        sendStopPlayResult("success", null, -1, drmSessionId);
    }

    /**
     * Each proxy stop is tried on its own, so one failure does not keep the others running, and
     * the list is cleared in any case.
     */
    private void stopAllPlaylistProxies() {

        for (int i = 0; i < playerProxyList.size(); i++) {

            PlaylistProxy proxy = playerProxyList.get(i);
            try {
                proxy.stop();
            } catch (Exception e) {
                Log.e(LOGTAG, "Stopping player proxy failed");
            }
        }

        // done with processing -- clear the list
        playerProxyList.clear();
    }

    private void stopMultiFileProxy() {
        if (multiFileProxy != null) {
            Log.d(LOGTAG, "Stopping multifileproxy");
            multiFileProxy.stop();
            multiFileProxy = null;
        }
    }

    /**
     * Playlist proxies are stopped before the multi-file proxy; a false flag leaves that kind
     * running.
     */
    private void stopAllProxies(boolean stopMultiFile, boolean stopSingleFile) {
        if (true == stopSingleFile) {
            stopAllPlaylistProxies();
        }

        if (true == stopMultiFile) {
            stopMultiFileProxy();
        }

    }

    /**
     * Tries up to ten random ports in 20376..65534, since nextInt(45159) yields 0..45158. A
     * connection that succeeds means the port is taken; any exception, such as connection refused,
     * counts as free. Returns -1 when all ten tries connected.
     */
    private int getAvailablePort() {
        int port;
        int count = 0;
        Random r = new Random();
        port = -1;
        while (count < 10) {
            port = r.nextInt(45159) + 20376;
            Log.d(LOGTAG, "checking port availability ");
            try {
                // a successful connection means the port is already in use
                Socket s = new Socket("localhost", port);
                s.close();
                ++count;
            } catch (Exception e) {
                Log.d(LOGTAG, "Port available:  ");
                break;
            }
        }
        if(count >= 10)
            return -1;
        else
            return port;
    }

    /**
     * Splits the URL into a source root served by MultiFileProxy and a relative path appended to
     * the localhost proxy URL.
     */
    private proxyResult getMultiFileProxyUrl(String url, int mtype, String html) {

        String relPath; // Relative path of the file
        String localFolder = null; // Path to the local folder
        String domainUrl = null; // URL to the domain hosting the files
        int fileSource; // 1 for online source, 2 for local source

        if(url == null) {
            return new proxyResult(null, PROGRAMMING_ERROR, -1, "url is null", "url is null in getMultiFileProxyUrl");
        }
        // Check if it is a local/offline folder/URL
        if (url.startsWith("http://") || url.startsWith("https://")) {
            int slashIndex = url.indexOf('/', 8); // Position after http:// or https:// substring

            domainUrl = url.substring(0, slashIndex);
            relPath = url.substring(slashIndex + 1, url.length());
            fileSource = 1;
        } else if (url.startsWith("file://")) {
            int slashIndex = url.lastIndexOf('/');

            localFolder = url.substring(0, slashIndex);
            relPath = url.substring(slashIndex + 1, url.length());
            fileSource = 2;
        } else {
            return new proxyResult(null, PROGRAMMING_ERROR, -1, "invalid url " + url, "url is invalid in getMultiFileProxyUrl " + url);
        }

        // A running proxy whose online domain or offline folder equals the new one is reused on
        // its port; one with a different or absent source is stopped, and a new one is started
        // below.
        if(multiFileProxy != null) {
            if(domainUrl != null) {
                if(multiFileProxy.onlineDomain == null) {
                    stopMultiFileProxy();
                } else if (multiFileProxy.onlineDomain.equals(domainUrl)) {
                    String proxyUrl = "http://localhost:" + multiFileProxy.port +  "/" + relPath;
                    return new proxyResult(proxyUrl, -1, -1, "", "");
                } else {
                    stopMultiFileProxy();
                }
            } else {
                if(multiFileProxy.offlineFolderUrl == null) {
                    stopMultiFileProxy();
                } else if (multiFileProxy.offlineFolderUrl.equals(localFolder)) {
                    String proxyUrl = "http://localhost:" + multiFileProxy.port +  "/" + relPath;
                    return new proxyResult(proxyUrl, -1, -1, "", "");
                } else {
                    stopMultiFileProxy();
                }
            }
        }

        int port = getAvailablePort();

        // getAvailablePort returns -1 after ten occupied ports, and the failure is reported as
        // PORT_NOT_AVAILABLE.
        if(port <= 0) {
            return new proxyResult(null, PORT_NOT_AVAILABLE, -1, "invalid url " + url, "url is invalid in getMultiFileProxyUrl " + url);
        }

        // fileSource 1 passes domainUrl with a null folder, and 2 passes localFolder with a null
        // domain, so only one source is set.
        multiFileProxy = new MultiFileProxy(port, fileSource, localFolder, domainUrl, html, this.reactContext);
        try {
            multiFileProxy.start();
        } catch (Exception e) {
            e.printStackTrace();
            return new proxyResult(null, MULTIPROXY_START_FAILED, -1, e.getLocalizedMessage(), "");
        }

        String proxyUrl = "http://localhost:" + port +  "/" + relPath;
        return new proxyResult(proxyUrl, -1, -1, "", "");
    }

    /**
     * Stops earlier playlist proxies first, so after this call the list holds at most the new
     * proxy. A local file must exist before a proxy is made for it.
     */
    private proxyResult getSingleFileProxyUrl(String url, ContentTypes contentType, PlaylistProxy.MediaSourceType srcType, int mediaType) {

        if(url == null) {
            return new proxyResult(null, PROGRAMMING_ERROR, -1, "url is null", "url is null in getSingleFileProxyUrl");
        }

        stopAllPlaylistProxies();

        if(url.contains("file://")) {
            String filePath = url.substring(7);

            File f = new File(filePath);

            if (!f.exists()) {
                Log.e(LOGTAG, "Cannot access file " + filePath);
                return new proxyResult(null, FILE_ACCESS_FAILED, -1, "cannot access file " + url, "cannot access file");
            }
        }

        // The source type comes from ContentTypes, and the output is always announced as an HLS
        // playlist with a permissive cross-origin header.
        PlaylistProxy.MediaSourceParams mediaSrcParams = new PlaylistProxy.MediaSourceParams();
        mediaSrcParams.sourceContentType = contentType.getMediaSourceParamsContentType();
        mediaSrcParams.extraClientHttpHeaders = "Access-Control-Allow-Origin:*";
        mediaSrcParams.contentType = "application/vnd.apple.mpegurl";

        try {

            EnumSet<PlaylistProxy.Flags> flagsList;
            // The audio-only DASH type also gets DEMUXED_HLS; all other types use the encrypted
            // HLS and session key flags.
            if ( mediaType == MEDIATYPE_CENC_ADASH )
            {
                flagsList = EnumSet.of(PlaylistProxy.Flags.ENCRYPTED_HLS, PlaylistProxy.Flags.SESSION_KEY, PlaylistProxy.Flags.DEMUXED_HLS);
            }
            else
            {
                flagsList = EnumSet.of(PlaylistProxy.Flags.ENCRYPTED_HLS, PlaylistProxy.Flags.SESSION_KEY);

            }
            // Passing this as listener routes the proxy's runtime errors to onErrorNotification.
            // The proxy is listed before start, so one whose start throws is still stopped by the
            // next stopAllPlaylistProxies.
            PlaylistProxy proxy = new PlaylistProxy(flagsList, this, null);
            playerProxyList.add(proxy);
            proxy.start();
            String proxyUrlStr  = proxy.makeUrl(url, srcType, mediaSrcParams);
            return new proxyResult(proxyUrlStr, -1, -1, "", "");

        } catch (ErrorCodeException e) {
            Log.e(LOGTAG, "playlist proxy error: " + e.getLocalizedMessage());
            e.printStackTrace();
            String explain = (e.getExplanation() != null) ? (e.getExplanation().getText() +
                    " (Recommendation: " + e.getExplanation().getRecommendationText() + ")") : " ";
            return new proxyResult(null, WASABI_EXCEPTION, e.getErrorCode(), explain, e.getLocalizedMessage() + "  " + getStackTrace(e));

        } catch (Exception e) {
            Log.e(LOGTAG, "playback error: " + e.getLocalizedMessage());
            e.printStackTrace();
            return new proxyResult(null, GENERIC_EXCEPTION, -1, "exception when getting proxy url", e.getLocalizedMessage() + "  " + getStackTrace(e));
        }
    }

    /**
     * Called by a playlist proxy during playback; the error is tagged with the slideId and
     * drmSessionId current at that moment, which may belong to a newer request.
     */
    @Override
    public void onErrorNotification(int errorCode, String errorString) {
        Log.e(LOGTAG, "PlaylistProxy Event: Error Notification, error code = " + Integer.toString(errorCode) + ", error string = " + errorString);
        WritableMap params = createErrorObject(WASABI_EXCEPTION, errorCode, errorString, "onErrorNotification", errorString);
        sendDRMPlayError(params, slideId, drmSessionId);
    }


    /**
     * Recursively mirrors nested maps and arrays. Every number becomes a double, so 5 is stored as
     * 5.0, which the getInt reads above accept. Null values are kept as JSONObject.NULL.
     */
    private JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Unlike the map version, null elements are dropped, so later indices shift: [1, null, 2]
     * becomes [1.0, 2.0].
     */
    private JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Renders the full trace into a string for the exceptionTrace field of error events.
     */
    private String getStackTrace(Throwable throwable) {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Every failure event carries this map under "params", with errorCode, subErrCode, errString,
     * funcName and exceptionTrace.
     */
    private WritableMap createErrorObject(int errorCode, int subErr, String errStr, String funcName, String exception) {
        WritableMap map = Arguments.createMap();
        map.putInt("errorCode", errorCode);
        map.putInt("subErrCode", subErr);
        map.putString("errString", errStr);
        map.putString("funcName", funcName);
        map.putString("exceptionTrace", exception);
        return map;
    }

    /**
     * Success calls pass null, so "params" is left out of those events; the other senders follow
     * the same shape but carry slideId and drmSessionId instead of requestId.
     */
    private void sendStartServerResult(String resultStr, WritableMap map, int requestId) {
        WritableMap event = Arguments.createMap();
        event.putString("result", resultStr);
        event.putInt("requestId", requestId);
        if(map != null) {
            event.putMap("params", map);
        }
        sendEvent("lstDrmStartServerResult", event);
    }

    private void sendStartPlayResult(String resultStr, WritableMap map, int slideId, int drmSessionId) {
        WritableMap event = Arguments.createMap();
        event.putString("result", resultStr);
        event.putInt("slideId", slideId);
        event.putInt("drmSessionId", drmSessionId);
        if(map != null) {
            event.putMap("params", map);
        }
        sendEvent("lstDrmStartPlayResult", event);
    }

    private void sendStopPlayResult(String resultStr, WritableMap map, int slideId, int drmSessionId) {
        WritableMap event = Arguments.createMap();
        event.putString("result", resultStr);
        event.putInt("slideId", slideId);
        event.putInt("drmSessionId", drmSessionId);
        if(map != null) {
            event.putMap("params", map);
        }
        sendEvent("lstDrmStopPlayResult", event);
    }

    private void sendAcquireLicenseResult(String resultStr, WritableMap map, int slideId, int drmSessionId) {
        WritableMap event = Arguments.createMap();
        event.putString("result", resultStr);
        event.putInt("slideId", slideId);
        event.putInt("drmSessionId", drmSessionId);
        if(map != null) {
            event.putMap("params", map);
        }
        sendEvent("lstDrmAcquireLicenseResult", event);
    }

    /**
     * Unlike the result senders, this event is not a reply to a request; it reports an
     * asynchronous failure during playback.
     */
    private void sendDRMPlayError(WritableMap map, int slideId, int drmSessionId) {
        WritableMap event = Arguments.createMap();
        event.putString("result", "failure");
        event.putInt("slideId", slideId);
        event.putInt("drmSessionId", drmSessionId);
        if(map != null) {
            event.putMap("params", map);
        }
        sendEvent("lstDrmPlayError", event);
    }

    /**
     * Emitted through RCTDeviceEventEmitter, so JS receives these events by subscribing to the
     * lstDrm* names.
     */
    private void sendEvent(String eventName, WritableMap params) {
        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * JS reaches this module under this name; renaming it breaks every caller.
     */
    @Override
    public String getName() {
        return "RNLstDrm";
    }

    @ReactMethod
    public void startScreenCaptureDetection(final ReadableMap inputs){
        // A display added while the app runs is a screen recorder or a mirror. The listener is
        // registered once, however often detection is started.
        if (screenCaptureListener != null) {
            return;
        }
        // Only added displays are reported; removed or changed displays are ignored. Each addition
        // sends a play error with the slideId and drmSessionId current when it happens.
        screenCaptureListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                WritableMap params = createErrorObject(SCREEN_CAPTURE_RESTRICTED, -1, "Screen capture restricted, display added " + displayId,
                        "startScreenCaptureDetection", " ");
                sendDRMPlayError(params, slideId, drmSessionId);
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }
        };
        ((DisplayManager)this.reactContext.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(screenCaptureListener, null);
    }
}
