/*
 * Reads a file while keeping a running count in mRead, which getRead returns.
 */
package com.pelmedex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MeasuredInputStream extends FileInputStream
{
long mRead;
long mTotal;
    public MeasuredInputStream(File file) throws FileNotFoundException
    {
        super(file);
    }

    public int read()throws IOException
    {
        mRead++;
        return super.read();
    }

    public int read(byte[] buffer, int offset, int byteCount) throws IOException
    {
        // Adds the requested byteCount before reading, not the number that super.read returns.
        mRead+= byteCount;
        return super.read(buffer, offset, byteCount);
    }

    public int read(byte[] buffer) throws IOException
    {
        // Likewise adds the whole buffer length.
        mRead+= buffer.length;
        return super.read(buffer);
    }

    public long getTotal() {
        return mTotal;
    }

    public long getRead() {
        return mRead;
    }
}
