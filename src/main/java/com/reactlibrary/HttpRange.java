/*
 * Holds the inclusive start and end byte offsets of one range.
 */
package com.reactlibrary;

class HttpRange {
    public long start = -1;
    public long end = -1;

    public HttpRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
