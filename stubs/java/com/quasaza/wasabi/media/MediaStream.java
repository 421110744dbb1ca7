// Stand-in for the DRM SDK's MediaStream. The real stream decrypts protected (DCF) content; here
// there is no key, so it reads the bytes as they are stored, from a file or from a
// MediaStreamInterface.
package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaStream {
    public enum SourceType { DCF }

    public static class FormatInfoGeneric {
    }

    private static final int FILE_FAILED = -100301;

    private RandomAccessFile file;
    private MediaStreamInterface source;

    public MediaStream(String url, SourceType sourceType, FormatInfoGeneric formatInfo) throws ErrorCodeException {
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        try {
            file = new RandomAccessFile(path, "r");
        } catch (IOException e) {
            throw fileFailed(e);
        }
    }

    public MediaStream(MediaStreamInterface source, FormatInfoGeneric formatInfo) {
        this.source = source;
    }

    public long getSize() throws ErrorCodeException {
        try {
            return file != null ? file.length() : source.getSize();
        } catch (IOException e) {
            throw fileFailed(e);
        }
    }

    public void seek(long pos) throws ErrorCodeException {
        try {
            if (file != null) {
                file.seek(pos);
            } else {
                source.seek(pos);
            }
        } catch (IOException e) {
            throw fileFailed(e);
        }
    }

    public int read(byte[] buffer, int offset, int numBytesToRead) throws ErrorCodeException {
        try {
            return file != null ? file.read(buffer, offset, numBytesToRead) : source.read(buffer, offset, numBytesToRead);
        } catch (IOException e) {
            throw fileFailed(e);
        }
    }

    public void close() {
        try {
            if (file != null) {
                file.close();
            } else {
                source.close();
            }
        } catch (IOException e) {
            // nothing is left to release
        }
    }

    private static ErrorCodeException fileFailed(IOException e) {
        return new ErrorCodeException(FILE_FAILED, "cannot read the media file: " + e.getMessage(), "check the file");
    }
}
