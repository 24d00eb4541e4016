/*
 * Declares native Speex codec calls behind a Java wrapper; the constructor, via init, calls open
 * with compression level 8 before any other method.
 */
package com.drareza.ebdic.speex;

public class Speex {

    private final static int DEFAULT_COMPRESSION = 8;

    public Speex() {
        init();
    }

    public void init() {
        open(DEFAULT_COMPRESSION);
    }

    public native int open(int compression);

    public native int getFrameSize();

    public native int decode(byte encoded[], short lin[], int size);

    public native int encode(short lin[], int offset, byte encoded[],
            int size);

    public native void close();

}
