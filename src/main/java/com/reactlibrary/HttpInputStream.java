/*
 * Presents a remote file as a seekable media stream. The constructor sends an HTTP HEAD request to
 * learn the file size. Reads are then served from a 4 MB byte cache, which is refilled by ranged
 * GET requests starting at the current position. Position is a plain counter that seek and read
 * move. A read lying wholly inside the cached window is a memory copy; any other read closes any
 * open response, issues a new GET from currentPos, and streams up to 4 MB into the cache before
 * copying out. setRange gives an optional upper bound for the Range header and relies on
 * fileLength, which the constructor has already set, while close drops the open response but keeps
 * the cache.
 */
package com.reactlibrary;

import android.util.Log;

import com.quasaza.wasabi.ErrorCodeException;
import com.quasaza.wasabi.media.MediaStreamInterface;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A media stream over content hosted on a web server, read with HTTP range requests
 */
class HttpInputStream implements MediaStreamInterface {
    private String url;
    /**
     * Cache buffer sized to hold one 4 MB fill (0x400000 bytes) plus a small margin; index 0 maps
     * to cacheStartPos.
     */
    private byte cache[] = new byte[0x400000 + 10];
    /**
     * Together with cacheBytes, -1 marks that no fill has happened yet, so the hit test in read
     * fails until the first fill.
     */
    private long cacheStartPos = -1;
    private long cacheBytes = -1;

    /**
     * fileLength comes from the Content-Length of the HEAD response and bounds both seek and read;
     * it stays 0 if the header is missing, which makes every read report end of stream.
     */
    long currentPos = 0, fileLength = 0;
    OkHttpClient okHttpClient = null;
    Request httpRequest = null;
    Response httpResponse = null;
    long httpStreamPos = -1;

    long httpStartRange = -1;
    long httpEndRange = -1;
    /**
     * True only when GET requests must carry a closed range "bytes=start-end"; otherwise they use
     * the open form "bytes=start-".
     */
    boolean needToAddEndRange = false;

    InputStream httpInputStream = null;

    public HttpInputStream(String url, OkHttpClient okHttpClient) throws IOException {
        this.url = url;
        this.okHttpClient = okHttpClient;
        // Runs the HEAD request at once, so construction blocks on the network and fails with
        // IOException if the size cannot be fetched.
        initStream();
    }

    /**
     * Must be called after construction, since the test below compares against fileLength from the
     * HEAD request.
     */
    public void setRange(HttpRange range) {
        httpStartRange = range.start;
        httpEndRange = range.end;
        needToAddEndRange = true;
        // An end at the last byte, or a non-positive end, needs no closed bound: with fileLength
        // 1000, range 0-999 keeps the open form, while 0-499 makes requests end at 499.
        if (httpEndRange == fileLength - 1 || httpEndRange <= 0) {
            needToAddEndRange = false;
        }
    }

    /**
     * Sends a HEAD request and takes the size from the Content-Length header, matched
     * case-insensitively; any failure, including a status other than 200, ends in the catch block,
     * which resets fileLength to 0 and throws IOException.
     */
    private void initStream() throws IOException {
        Response headResponse = null;
        try {
            Request headRequest = new Request.Builder()
                    .url(url)
                    .head()
                    .build();

            headResponse = okHttpClient.newCall(headRequest).execute();
            if (headResponse.code() != 200) {
                Log.e("LstMarlinDrm", "HttpInputStream, initStream failed for HEAD operation for url " + url);
                headResponse.close();
                throw new IOException("HttpInputStream, initStream failed for HEAD operation for url " + url);
            }
            Headers responseHeaders = headResponse.headers();
            for (int i = 0; i < responseHeaders.size(); i++) {
                // If Content-Length appears more than once the last value wins; a non-numeric
                // value throws and ends in the catch.
                if (responseHeaders.name(i).toLowerCase().trim().equals("content-length")) {
                    // Parsed as a long, so files above 2 GB keep their size.
                    fileLength = Long.parseLong(responseHeaders.value(i).trim());
                }
            }
            headResponse.close();
        } catch (Exception e) {
            if (headResponse != null) {
                headResponse.close();
            }
            e.printStackTrace();
            Log.e("LstMarlinDrm", "HttpInputStream, initStream exception for url " + url + " " + e.getLocalizedMessage());
            fileLength = 0;
            throw new IOException("HttpInputStream, initStream exception for url " + url + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Releases only the HTTP response; the cache and position are left, so a later read inside the
     * cached window still succeeds and any other read opens a new request.
     */
    public void close() {
        Log.e("LstMarlinDrm", "closing http stream");
        if (httpResponse != null) {
            httpResponse.close();
            httpRequest = null;
            httpResponse = null;
            httpInputStream = null;
        }
    }

    public long getSize() throws ErrorCodeException {
        return fileLength;
    }

    public long tell() throws ErrorCodeException {
        return currentPos;
    }

    /**
     * Moves only the position counter, clamping anything at or past the end to fileLength so the
     * next read returns -1; no request is made until a read misses the cache.
     */
    public void seek(long pos) throws ErrorCodeException {
        if (pos >= fileLength) {
            currentPos = fileLength;
        } else {
            currentPos = pos;
        }
    }

    /**
     * Read requested number of bytes from Media stream
     * @param buffer
     * @param offset
     * @param numBytesToRead
     * @return number of bytes read
     * @throws ErrorCodeException
     */
    public int read(byte[] buffer, int offset, int numBytesToRead) throws ErrorCodeException {

        //if EOF is reached, return -1, valid returns from 0 to numBytesToRead
        if (currentPos >= fileLength) {
            return -1;
        }
        if (numBytesToRead == 0) {
            return 0;
        }

        long numBytesRemaining = fileLength - currentPos;
        if (numBytesRemaining <= 0) {
            //cannot read any further
            return -1;
        }
        int readLen = 0;
        int bufferOffset = offset;

        // Clamp to the bytes left in the file: at currentPos 990 of 1000, a request for 50 becomes
        // 10.
        if (numBytesRemaining < numBytesToRead) {
            numBytesToRead = (int) numBytesRemaining;
        }

        // Cache hit only when the whole clamped request lies inside the filled window; e.g. with
        // 4194304 bytes cached from position 0, reading 50 at 100 copies cache[100..149] and never
        // touches the network.
        if (cacheStartPos >= 0 && cacheBytes > 0 && currentPos >= cacheStartPos && currentPos + numBytesToRead <= cacheStartPos + cacheBytes ) {

            System.arraycopy(cache, (int)(currentPos - cacheStartPos), buffer, bufferOffset, numBytesToRead);

        } else {
            try {
                // This size only sets the end of a closed Range header below; the fill itself
                // later reads up to 4 MB. It is at least 256 KB or the request size, trimmed so
                // currentPos plus it lands on the last byte: at 900 of 1000 it becomes 99, ending
                // the range at 999.
                int numBytesToFetch = 256*1024;
                if (numBytesToRead > numBytesToFetch) {
                    numBytesToFetch = numBytesToRead;
                }
                if (currentPos + numBytesToFetch >= fileLength) {
                    numBytesToFetch = (int) (fileLength - currentPos - 1);
                }

                // Any open response is closed and a fresh ranged GET is issued, so the server
                // stream begins at currentPos, matching cache index 0.
                if (httpRequest == null || httpResponse == null || httpStreamPos <= 0 || httpStreamPos != currentPos || httpInputStream == null) {
                    //we need to start new Get Request
                    if (httpResponse != null) {
                        httpResponse.close();
                        httpRequest = null;
                        httpResponse = null;
                        httpInputStream = null;
                    }
                    if (needToAddEndRange) {
                        long endRange = httpEndRange;
                        // When the stored end is already at or behind currentPos, the bound moves
                        // to currentPos plus the fetch size so the request still asks for data
                        // ahead.
                        if (endRange <= currentPos) {
                            endRange = currentPos + numBytesToFetch;
                        }
                        httpRequest = new Request.Builder()
                                .url(url)
                                .addHeader("Range", "bytes=" + currentPos + "-" + endRange)
                                .build();
                    } else {
                        httpRequest = new Request.Builder()
                                .url(url)
                                .addHeader("Range", "bytes=" + currentPos + "-")
                                .build();
                    }
                    httpResponse = okHttpClient.newCall(httpRequest).execute();
                    // 200 is accepted as well as 206 only at position 0, where a server that ignores
                    // Range sends the whole file from where it was asked.
                    if (httpResponse.code() != 206 && (httpResponse.code() != 200 || currentPos != 0)) {
                        Log.e("LstMarlinDrm", "HttpInputStream, read failed for GET operation for url " + url + " " + currentPos + " " + numBytesToRead);
                        httpResponse.close();
                        return -1;
                    }
                    httpInputStream = httpResponse.body().byteStream();
                }

                // The cache is refilled from offset 0, so cache index 0 always corresponds to
                // currentPos after a miss. The cache counts as empty until the fill ends, so a
                // failed fill is not served to a retry.
                cacheStartPos = currentPos;
                cacheBytes = 0;

                // fill up to 4 MB of the cache from the current position
                numBytesToFetch = 0x400000;

                int bytesRead = 0;
                int totalBytesRead = 0;

                // Loops because one read may return fewer bytes than asked; it stops when 4 MB are
                // cached or the body ends, which a closed Range reaches early.
                while (numBytesToFetch > 0) {
                    bytesRead = httpInputStream.read(cache, totalBytesRead, numBytesToFetch);
                    if (bytesRead == -1) {
                        break;
                    }
                    totalBytesRead += bytesRead;
                    numBytesToFetch -= bytesRead;
                }
                cacheBytes = totalBytesRead;
                // -1 means the body was exhausted, so the response is closed and nulled, forcing
                // the next miss to open a new GET.
                if (bytesRead < 0) {
                    httpResponse.close();
                    httpResponse = null;
                }

                // A short fill returns a short count; an empty fill makes read return 0 and leaves
                // the position unchanged.
                if (cacheBytes < numBytesToRead) {
                    numBytesToRead = (int) cacheBytes;
                }

                if (numBytesToRead > 0) {
                    System.arraycopy(cache, 0, buffer, bufferOffset, numBytesToRead);
                }
            } catch (Exception e) {
                // Any exception from the request or the fill drops all HTTP state and reports -1;
                // if the failure came during the fill, cacheBytes is still 0, so the half-filled
                // cache is not reused.
                Log.e("LstMarlinDrm", "HttpInputStream, read() exception for url " + url + " " + e.getLocalizedMessage());
                e.printStackTrace();
                if (httpResponse != null) {
                    httpResponse.close();
                }
                httpResponse = null;
                httpRequest = null;
                httpInputStream = null;
                return -1;
            }
        }

        readLen = numBytesToRead;

        if (readLen <= -1) {
            return -1;
        }
        // Position advances only by what was actually copied, so tell stays in step with the bytes
        // handed out.
        currentPos += readLen;
        return readLen;
    }

    public int read(byte[] buffer) throws ErrorCodeException {
        return read(buffer, 0, buffer.length);
    }

    public String getContentType() throws ErrorCodeException {
        // Every URL is reported with this one DCF content type, whatever the server sends.
        return "application/vnd.oma.drm.dcf";
    }

}
