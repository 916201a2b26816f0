/*
 * Holds one file's name with its local and remote timestamps, and converts it to and from the
 * backslash-separated string that SyncFileDB stores.
 */
package com.pelmedex.sync;

import java.util.StringTokenizer;

public class SyncRecord
{
    static  final String REC_SEPARATOR = "\\";
    String mFileName;
    /**
     * -1 marks a timestamp not yet known; fromRecord keeps it when that field is missing.
     */
    long mLocalDTS = -1;
    long mRemoteDTS = -1;

    public SyncRecord() {

    }

    public SyncRecord(String mFileName, long mLocalDTS, long mRemoteDTS) {
        this.mFileName = mFileName;
        this.mLocalDTS = mLocalDTS;
        this.mRemoteDTS = mRemoteDTS;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public long getLocalDTS() {
        return mLocalDTS;
    }

    public void setLocalDTS(long mLocalDTS) {
        this.mLocalDTS = mLocalDTS;
    }

    public long getRemoteDTS() {
        return mRemoteDTS;
    }

    public void setRemoteDTS(long mRemoteDTS) {
        this.mRemoteDTS = mRemoteDTS;
    }

    /**
     * Each field is followed by one backslash; e.g. name a.txt with 5 and 7 gives a.txt\5\7\ as
     * the stored string.
     */
    public String toRecord()
    {
        return mFileName +REC_SEPARATOR+mLocalDTS+REC_SEPARATOR+mRemoteDTS+REC_SEPARATOR;
    }

    /**
     * StringTokenizer skips empty tokens, so the trailing separator is harmless; a non-numeric
     * timestamp makes Long.parseLong throw NumberFormatException out of this method.
     */
    public static SyncRecord fromRecord(String mRec)
    {
        StringTokenizer mTz = new StringTokenizer(mRec, REC_SEPARATOR);
        SyncRecord ret = new SyncRecord();
        if(mTz.hasMoreTokens())
            ret.setFileName(mTz.nextToken());
        if(mTz.hasMoreTokens())
            ret.setLocalDTS(Long.parseLong(mTz.nextToken()));
        if(mTz.hasMoreTokens())
            ret.setRemoteDTS(Long.parseLong(mTz.nextToken()));
        return ret;
    }

}
