/*
 * Wraps a stream and forwards every call to it, except that available reports a size set by the
 * caller instead of asking the wrapped stream.
 */
package com.pelmedex.tools;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper
        extends InputStream
{

    InputStream msIn;
    long mSize;

    public InputStreamWrapper(InputStream msIn, long mSize)
    {this.msIn = msIn;this.mSize = mSize;}

    public void setAvailable(long mSize) throws IOException{this.mSize = mSize;}
    /**
     * Casts to int, so a size above Integer.MAX_VALUE wraps; reads never lower it, and only
     * setAvailable changes it.
     */
    public int available() throws IOException{return (int)mSize;}
    public void close() throws IOException {msIn.close();}
    public void mark(int readlimit){msIn.mark(readlimit);}
    public boolean markSupported(){return msIn.markSupported();}
    public int read(byte[] buffer) throws IOException {return msIn.read(buffer);}
    public int read(byte[] buffer, int offset, int length) throws IOException {return msIn.read(buffer, offset, length);}
    public synchronized void reset() throws IOException {msIn.reset();}
    public long skip(long byteCount) throws IOException{return msIn.skip(byteCount);}
    public int read() throws IOException {return msIn.read();}
}
