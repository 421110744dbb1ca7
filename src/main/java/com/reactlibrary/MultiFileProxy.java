/*
 * Runs a NanoHTTPD server on localhost that answers GET requests by streaming media through a
 * MediaStream, honoring a single byte Range header. In online mode (mode 1) the request path is
 * appended to onlineDomain and read over HTTP via HttpInputStream and the shared OkHttpClient. In
 * any other mode it is appended to offlineFolderUrl and opened as a DCF source, after
 * isWithinFolder rejects paths that climb out. serve sizes the stream, parses the range against
 * that size, seeks, and returns a MediaInputStream limited to the range length. One fixed path
 * returns the sthHtml string instead, and failures become 404 or 416 responses, some also reported
 * to JavaScript through sendEvent.
 */
package com.reactlibrary;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quasaza.wasabi.media.MediaStream;

import fi.iki.elonen.NanoHTTPD;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MultiFileProxy extends NanoHTTPD {

    // 1 - online, otherwise offline
    private int mode;

    public String offlineFolderUrl;
    public String onlineDomain;
    public int port;

    private ReactContext reactContext;

    /**
     * Markup returned verbatim for any URI containing /sthPlayer/sthPlayer.html.
     */
    private String sthHtml;

    // To download content in online mode
    OkHttpClient okHttpClient;

    public MultiFileProxy(int port, int mode, String offlineFolderUrl, String onlineDomain, String sthHtml, ReactContext reactContext) {
        super("localhost", port);
        this.mode = mode;
        this.offlineFolderUrl = offlineFolderUrl;
        this.onlineDomain = onlineDomain;
        this.sthHtml = sthHtml;

        this.port = port;
        // The 30-second read timeout applies to every HEAD and GET that HttpInputStream sends
        // through this client.
        okHttpClient = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        this.reactContext = reactContext;
        Log.d("LstMarlinDrm", "MultiFileProxy Server started");

    }

    public void stop() {
        try{
            // Shuts the client's dispatcher executor first; a failure there is only logged, so the
            // server is still stopped.
            okHttpClient.dispatcher().executorService().shutdown();
        }
        catch(Exception e){
            Log.d("LstMarlinDrm","okHttpClient shutdown failed");
        }
        super.stop();
    }

    /**
     * Get the Mime-type of the requested file
     * @param url
     * @return mime-type as a String
     */
    public String getMimeType(String url) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Falls back to the text after the last dot when the platform helper finds no extension; a
        // dot at index 0 is not taken as one, so ".x" gets no extension.
        if(extension == null || extension.trim().length() <= 0){
            //try to get extension from '.'
            int extnPos = url.lastIndexOf(".");
            if(extnPos > 0){
                extension = url.substring(extnPos + 1);
            }
        }

        if(extension!= null && extension.trim().length() > 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // The platform table is consulted first; the fixed list covers only extensions it does
            // not know, and anything else, or a URL with no extension, is served as
            // application/octet-stream.
            if( type == null){
                if(extension.toLowerCase().equals("js")){
                    type = "text/javascript";
                }else if(extension.toLowerCase().equals("m3u8")){
                    type = "application/x-mpegURL";
                }else if(extension.toLowerCase().equals("mpd")){
                    type = "application/dash+xml";
                }else if(extension.toLowerCase().equals("json")){
                    type = "application/json";
                }else{
                    Log.e("LstMarlinDrm", "MultiFileProxy failed to get mimetype for extn :"+extension+" : "+url);
                    type = "application/octet-stream";
                }
            }
        }else {
            Log.e("LstMarlinDrm", "MultiFileProxy failed to get mimetype for url "+url);
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * Get start and end pos of the requested range
     * @param rangeStr
     * @param fileLength
     * @return HttpRange containing start and end pos, null if failed to parse the range header
     */
    public HttpRange parseRangeHeader(String rangeStr, long fileLength) {
        //parse range header
        String rangeValue = rangeStr.trim();
        // Strips the first six characters, the "bytes=" unit, without checking them; a value
        // shorter than that throws, which serve turns into a 404.
        rangeValue = rangeValue.substring(6);
        rangeValue = rangeValue.trim();

        long start = -1, end = -1;
        // A zero or negative size yields null, which serve answers with 416.
        if (fileLength <= 0) {
            Log.e("LstMarlinDrm", "parseRangeHeader failed, invalid fileLength " + fileLength);
            return null;
        }
        // Suffix form "-N", the last N bytes: e.g. "-500" on 1000 bytes gives start 500 and end 999.
        if (rangeValue.startsWith("-")) {
            end = fileLength - 1;
            start = fileLength - Long.parseLong(rangeValue.substring(1).trim());
        } else {
            // Only a single range is handled: "500-" splits to one part and keeps the end at the
            // last byte, while a list such as "0-1,5-9" fails in parseLong and reaches serve's
            // catch.
            String[] rangeParts = rangeValue.split("-");
            start = Long.parseLong(rangeParts[0].trim());
            end = fileLength -1;
            if (rangeParts.length > 1) {
                end = Long.parseLong(rangeParts[1].trim());
            }
        }

        // An end past the file is clamped: "0-1999" on 1000 bytes gives 0 to 999.
        if (end > fileLength - 1) {
            end = fileLength - 1;
        }

        // Rejects an end before the start, such as a start past the clamped end; start equal to
        // end is a one-byte range.
        if (end < start) {
            Log.e("LstMarlinDrm", "parseRangeHeader failed, invalid range header " + rangeStr);
            return null;
        }

        return new HttpRange(start, end);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        // Any other method, HEAD included, gets a 404 and an error event.
        if (!Method.GET.equals(method)) {
            Log.e("LstMarlinDrm", "Only GET method is supported in MultiFileProxy, Current method is " + method);
            sendEvent("lstDrmPlayError", "Only GET method is supported in MultiFileProxy, Current method is " + method, null);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Only GET method is supported");
        }

        if (session.getUri().contains("/sthPlayer/sthPlayer.html")) {
            // Matched with contains, so any URI holding this path gets the same markup; the whole
            // string is sent even if a Range header was present.
            Response response = newFixedLengthResponse(Response.Status.OK, getMimeType(session.getUri()), sthHtml);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        String queryParamsStr = session.getQueryParameterString();
        String requestedUrl = session.getUri();
        System.out.println("queryParams : " + queryParamsStr + " : requestedUrl :" + requestedUrl);

        // The climb-out check runs only offline; in online mode the path is passed to onlineDomain
        // unchanged.
        if (mode != 1 && !isWithinFolder(requestedUrl)) {
            Log.e("LstMarlinDrm", "MultiFileProxy requested path leaves the offline folder: " + requestedUrl);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
        }

        String fetchUrl;
        if (mode == 1) {
            // getUri excludes the query string, so query parameters are not forwarded to the
            // fetched URL.
            fetchUrl = onlineDomain + requestedUrl;
        }else {
            fetchUrl = offlineFolderUrl + requestedUrl;
        }
        HttpInputStream requestStream = null;
        MediaStream mediaStream = null;

        try {
            Map<String, String> headers = session.getHeaders();

            MediaStream.FormatInfoGeneric fInfo = new MediaStream.FormatInfoGeneric();

            if (mode == 1) {
                // Constructing the stream sends the HEAD request, so an unreachable or non-200 URL
                // fails here and ends in the outer catch as a 404.
                requestStream = new HttpInputStream(fetchUrl, okHttpClient);
                mediaStream = new MediaStream(requestStream, fInfo);
            } else {
                mediaStream = new MediaStream(fetchUrl, MediaStream.SourceType.DCF, fInfo);
            }

            // Header names are looked up in lower case, the form NanoHTTPD stores them in.
            String rangeStr = headers.get("range");
            long fileLength = mediaStream.getSize();
            HttpRange httpRange = null;
            if (rangeStr != null) {
                httpRange = parseRangeHeader(rangeStr, fileLength);
            }

            try {
                if (rangeStr != null && httpRange == null) {
                    Log.e("LstMarlinDrm", "range header parse failed ");
                    sendEvent("lstDrmPlayError", "range header parse failed, range: " + rangeStr, null);
                    mediaStream.close();
                    return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range header parse failed");
                }
                if (httpRange == null) {
                    // Without a Range header the whole stream is sent: size 1000 gives 0 to 999,
                    // and size 0 gives an end of -1 and a length of 0.
                    httpRange = new HttpRange(0, fileLength - 1);
                }

                // Passes the range end down so HTTP GETs can stop at it instead of running to the
                // end of the file.
                if (requestStream != null) {
                    //tell HttpInputStream, we want range specified in requestedUrl from start-end
                    requestStream.setRange(httpRange);
                }

                // A start of 0 skips the seek.
                if (httpRange.start > 0) {
                    mediaStream.seek(httpRange.start);
                }
                // Inclusive bounds, so 500 to 999 gives 500 bytes.
                long responseLength = httpRange.end - httpRange.start + 1;

                // The wrapper stops after responseLength bytes and, when closed, closes both the
                // MediaStream and the HTTP stream.
                MediaInputStream mediaInputStream = new MediaInputStream(mediaStream, responseLength, requestStream);
                // Any Range header yields 206, even one covering the whole file; without one the
                // status is 200.
                Response response = newFixedLengthResponse(rangeStr != null ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, getMimeType(session.getUri()), mediaInputStream,
                        responseLength);
                response.addHeader("Accept-Ranges", "bytes");

                if (rangeStr != null) {
                    // The total after the slash is the MediaStream size, e.g. "bytes
                    // 500-999/1000".
                    response.addHeader("Content-Range", "bytes " + httpRange.start + "-" + httpRange.end + "/" + fileLength);
                }
                return response;
            } catch (Exception e) {
                Log.e("LstMarlinDrm", String.valueOf(e.getLocalizedMessage()));
                e.printStackTrace();
                mediaStream.close();
                Log.e("LstMarlinDrm", "MultiFileProxy proxy failed to fetch " + session.getUri());
                // The error event is sent only when the lstStartFile query value is contained in
                // the URI: with "lstStartFile=index.m3u8", a failure on "/c/index.m3u8" is
                // reported, while one on a segment is only logged.
                if (queryParamsStr != null && queryParamsStr.contains("lstStartFile")) {
                    Map<String, String> queryMap = getQueryMap(queryParamsStr);
                    String tempFile = queryMap.get("lstStartFile");
                    if (session.getUri().contains(tempFile)) {
                        sendEvent("lstDrmPlayError", "Exception when MultiFileProxy proxy fetching " + session.getUri(), e.getLocalizedMessage() + "  " + getStackTrace(e));
                    }
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            Log.e("LstMarlinDrm", String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
            if (mediaStream != null) {
                mediaStream.close();
            }
            Log.e("LstMarlinDrm", "MultiFileProxy proxy failed to fetch " + session.getUri());
            if (queryParamsStr != null && queryParamsStr.contains("lstStartFile")) {
                Map<String, String> queryMap = getQueryMap(queryParamsStr);
                String tempFile = queryMap.get("lstStartFile");
                if (session.getUri().contains(tempFile)) {
                    sendEvent("lstDrmPlayError", "Exception when MultiFileProxy proxy fetching " + session.getUri(), e.getLocalizedMessage() + "  " + getStackTrace(e));
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", e.getLocalizedMessage());
        }
    }

    /**
     * Check that a request path does not climb above the folder it is resolved against
     * @param path request path
     * @return true if the path stays inside the folder
     */
    private static boolean isWithinFolder(String path) {
        // Tracks depth below the folder: each named segment goes down one and each ".." up one,
        // while empty or "." segments from doubled or leading slashes do nothing. "/a/../../x"
        // reaches -1 at the second ".." and is rejected.
        int depth = 0;
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    public static Map<String, String> getQueryMap(String query) {
        // An empty query still yields one entry, mapping "" to "".
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            // A pair without a value, with or without "=", maps to "". Values stay URL-encoded,
            // and a repeated name keeps the last value.
            String[] pair = param.split("=", -1);
            String name = pair[0];
            String value = pair.length > 1 ? pair[1] : "";
            map.put(name, value);
        }
        return map;
    }

    /**
     * Convert exception trace to string
     * @param throwable
     * @return
     */
    private String getStackTrace(final Throwable throwable) {
        // Captures the full printed trace, causes included, as text for the event payload.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Send DRM error event to JS
     * @param eventName event name: lstDrmPlayError
     * @param errString error message
     */
    private void sendEvent(String eventName, String errString, String exceptionTrace) {
        // Every event carries errorCode 112 and subErrCode -1; exceptionTrace is null for the
        // method and range errors.
        WritableMap errMap = Arguments.createMap();
        errMap.putInt("errorCode", 112);
        errMap.putInt("subErrCode", -1);
        errMap.putString("errString", errString);
        errMap.putString("funcName", "MultifileProxy-Serve");
        errMap.putString("exceptionTrace", exceptionTrace);

        WritableMap retMap = Arguments.createMap();
        retMap.putString("result", "failure");
        retMap.putInt("slideId", 0);
        retMap.putMap("params", errMap);
        // Delivered through the React Native device event emitter, where JavaScript listeners
        // subscribe by eventName.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, retMap);
    }

}
