/*
 * Exposes to React Native JavaScript two calls that read or clear the device log through logcat,
 * each run on a fresh thread. collectLanneNia converts its params to JSON, dumps warnings and
 * above with two Reader threads that each keep the last numOfLines lines, joins them newest first
 * and emits the text as a "lstCollectLogsResult" event. clearLanneNia runs "logcat -c" and emits
 * that same event only when clearing throws. Results reach JavaScript only as events, never as
 * return values.
 */
package com.lannenia;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RNLanneNiaModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * Tag for every Log call in this module.
     */
    private final String LOGTAG = "LstLanneNia";

    public RNLanneNiaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name in NativeModules.
        return "RNLanneNia";
    }

    @ReactMethod
    public void initLanneNia(ReadableMap optionalParams) {

    }

    @ReactMethod
    public void collectLanneNia(final ReadableMap paramsArg) {
        // A new thread per call keeps the multi-second capture off the bridge thread; a
        // JSONException from convertMapToJson becomes a failure event instead of a result.
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstCollectLogs(convertMapToJson(paramsArg));
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap resultObj = Arguments.createMap();
                    resultObj.putString("lanneNia", "Failed to get native logs, exception in collectLanneNia");
                    sendCollectLogsResult("failure", resultObj);
                }
            }
        }).start();
    }

    @ReactMethod
    public void clearLanneNia(final ReadableMap paramsArg) {
        // Failures report through the same "lstCollectLogsResult" event as collection; a
        // successful clear emits nothing.
        new Thread(new Runnable() {
            public void run() {
                try {
                    lstClearLogs();
                } catch (Exception e) {
                    e.printStackTrace();
                    WritableMap resultObj = Arguments.createMap();
                    resultObj.putString("lanneNia", "Failed to clear native logs, exception in clearLanneNia");
                    sendCollectLogsResult("failure", resultObj);
                }
            }
        }).start();
    }

    /**
     * Blocks its worker thread for the whole capture, at least the seven-second sleep in
     * getLogsFromLogCat.
     */
    private void lstCollectLogs(final JSONObject paramsArg) {
        Log.d(LOGTAG, "lstCollectLogs");
        final String lanneNia;

        int numOfLines = 300;
        try {
            // convertMapToJson stores numbers as doubles and getInt truncates them, so 150.0 gives
            // 150; a missing key, or one getInt cannot read as a number, keeps 300.
            numOfLines = paramsArg.getInt("numOfLines");
        } catch (Exception ex) { }

        lanneNia = getLogsFromLogCat(numOfLines);

        WritableMap resultObj = Arguments.createMap();
        resultObj.putString("lanneNia", lanneNia);

        // Reported as success whatever was collected, including an empty string when the capture
        // threw.
        sendCollectLogsResult("success", resultObj);
        Log.d(LOGTAG, "lstCollectLogs completed");
    }

    private void lstClearLogs() {
        Log.d(LOGTAG, "lstClearLogs");
        try {
            Runtime.getRuntime().exec("logcat -c");
        } catch (Exception e) {
            e.printStackTrace();
            // Handed on, so that clearLanneNia sends its failure event.
            throw new RuntimeException(e);
        }
    }

    private String getLogsFromLogCat(int numOfLines) {
        final LinkedList<String> errorLogs = new LinkedList<>();
        final LinkedList<String> inputLogs = new LinkedList<>();
        String lines = "";

        Log.d(LOGTAG, "getLogsFromLogCat");
        Process process = null;
        try {
            // The filter *:W keeps warning level and above, and -d dumps the current buffer and
            // exits.
            process = Runtime.getRuntime().exec("logcat *:W -d");
            Reader errorStreamFlusher = new Reader(process.getErrorStream(), errorLogs, numOfLines);
            Reader inputStreamFlusher = new Reader(process.getInputStream(), inputLogs, numOfLines);
            errorStreamFlusher.start();
            inputStreamFlusher.start();

            // Give the readers time to drain the logcat output
            Thread.sleep(7000);

            try {
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOGTAG,"getLogsFromLogCat, exception in destroying process");
            }
            errorStreamFlusher.stopThread();
            inputStreamFlusher.stopThread();
            // The lists are read below, so wait until both readers are done with them.
            errorStreamFlusher.join();
            inputStreamFlusher.join();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Example with numOfLines 3: input [a, b, c] and error [x] give lines c, b, a and
            // leave x out; input [a] with error [x, y] gives a, y, x.
            int logsCount = 0;
            // Lines are read newest first, so the output is in reverse order; stdout lines come
            // first and stderr fills any rest up to numOfLines.
            ListIterator<String> finalInputListIterator = inputLogs.listIterator(inputLogs.size());
            while (logsCount < numOfLines && finalInputListIterator.hasPrevious()) {
                logsCount++;
                lines+=finalInputListIterator.previous();
                lines+="\n";
            }

            ListIterator<String> finalErrorListIterator = errorLogs.listIterator(errorLogs.size());
            while (logsCount < numOfLines && finalErrorListIterator.hasPrevious()) {
                logsCount++;
                lines+=finalErrorListIterator.previous();
                lines+="\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOGTAG,"getLogsFromLogCat, failed");
        }
        Log.d(LOGTAG,"getLogsFromLogCat, returning logs");
        return lines;

    }

    /**
     * Wraps a result word and an optional map as {result, params}; the collect and clear paths
     * both use it, so listeners see one event name for either.
     */
    private void sendCollectLogsResult(String result, WritableMap resultObj) {
        WritableMap params = Arguments.createMap();
        params.putString("result", result);
        if (resultObj != null)
            params.putMap("params", resultObj);
        sendEvent("lstCollectLogsResult", params);
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Emits through the RCTDeviceEventEmitter JS module, reaching listeners subscribed to the
        // event name on the JavaScript side.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Copies keys recursively: Null becomes JSONObject.NULL, Number becomes a double and nested
     * maps recurse; Array and any other type fall to the default case and are dropped. Example:
     * {numOfLines: 100} becomes {"numOfLines": 100.0}.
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
                default:
                    break;
            }
        }
        return object;
    }
}
