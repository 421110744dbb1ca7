// Stand-in for the DRM SDK's MediaStreamInterface: a source of bytes that a MediaStream reads.
package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;

public interface MediaStreamInterface {
    void close();

    long getSize() throws ErrorCodeException;

    long tell() throws ErrorCodeException;

    void seek(long pos) throws ErrorCodeException;

    int read(byte[] buffer, int offset, int numBytesToRead) throws ErrorCodeException;

    int read(byte[] buffer) throws ErrorCodeException;

    String getContentType() throws ErrorCodeException;
}
