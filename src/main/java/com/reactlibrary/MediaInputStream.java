package com.reactlibrary;

import android.util.Log;

import com.quasaza.wasabi.media.MediaStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads a limited number of bytes from a Wasabi MediaStream
 */
class MediaInputStream extends InputStream {
    /**
     * Caps reading at length bytes from the media stream's current position, so a response holds
     * only its requested range.
     */
    MediaStream mediaStream;
    long length;
    long readLength = 0;

    byte[] tempBuffer = new byte[100];

    HttpInputStream httpInputStream = null;

    MediaInputStream(MediaStream mediaStream, long length, HttpInputStream httpInputStream) {
        this.mediaStream = mediaStream;
        this.length = length;
        this.httpInputStream = httpInputStream;
    }

    /**
     * Reads the next byte of data from the InputStream. The value byte is returned as an int in the range 0 to 255.
     * If no byte is available because the end of the stream has been reached, the value -1 is returned
     * @return next integer data from the stream (0 to 255)
     * @throws IOException
     */
    @Override
    public int read() throws IOException {
        if (readLength >= this.length) {
            return -1;
        }

        // Single-byte reads go through the bounded read, so they share the same length count.
        if (-1 == read(tempBuffer, 0, 1))
        {
            return -1;
        }

        // Masks to 0..255 so that a byte of 0xFF is not mistaken for -1 end of stream.
        return tempBuffer[0] & 0xFF;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into the buffer array b.
     * The number of bytes actually read is returned as an integer.
     * @param buffer
     * @return number of bytes read
     * @throws IOException
     */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads requested number of bytes from media and stores them into the buffer array
     * @param buffer
     * @param offset
     * @param numBytesToRead
     * @return number of bytes read
     * @throws IOException
     */
    @Override
    public int read(byte[] buffer, int offset, int numBytesToRead) throws IOException {
        long numBytesRemaining = length - readLength;
        if (numBytesToRead == 0) {
            return 0;
        }

        if (numBytesRemaining <= 0) {
            //cannot read any further
            return -1;
        }
        int readLen = 0;

        if (numBytesRemaining < numBytesToRead) {
            numBytesToRead = (int) numBytesRemaining;
        }

        try {
            readLen = mediaStream.read(buffer, offset, numBytesToRead);
        }
        catch (Exception e)
        {
            throw new IOException(e.getLocalizedMessage());
        }

        // The media stream ending before length bytes means the declared Content-Length cannot be
        // met, so it is reported as an error rather than a short stream.
        if (readLen <= -1) {
            throw new IOException("Inconsistent stream lengths");
        }
        readLength += readLen;

        return readLen;
    }

    /**
     * Closes the media stream and the underlying HTTP stream, if any.
     * @throws java.io.IOException
     */
    @Override
    public void close() throws IOException {
        Log.d("LstMarlinDrm", "mediaStream closed");
        mediaStream.close();
        if (httpInputStream != null) {
            httpInputStream.close();
        }
    }
}
