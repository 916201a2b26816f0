/*
 * Keeps per-directory sync timestamps in a hidden record file, named by SYNC_FILE_NAME, inside
 * that directory. The constructor loads every stored record through FileStore into a map keyed by
 * bare file name. Lookups and additions change only that map until save or safeSave rewrites the
 * whole file. getDeletedFIles compares the map against a fresh listing. Because
 * FileStore.getRecords creates a missing file, opening a DB for a directory also makes hasSync
 * report true for it afterwards.
 */
package com.pelmedex.sync;

import com.pelmedex.tools.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SyncFileDB
{
    public static  final String SYNC_FILE_NAME = ".sme_sync";

    /**
     * True only when the marker file sits directly in dir; subdirectories are not checked.
     */
    public static boolean hasSync(File dir)
    {
        File tmpFile = new File(dir,SYNC_FILE_NAME);
        if(tmpFile.exists())
            return true;
        return false;
    }

    /**
     * Removes the marker in rootDir and then, depth first, in every subdirectory; a failed delete
     * of one marker is ignored and the walk goes on.
     */
    public static void deleteSyncFiles(File rootDir)
    {
        try {
            File mFile = new File(rootDir,SYNC_FILE_NAME);
            mFile.delete();
        }catch (Exception e){}
        File [] children = rootDir.listFiles();
        for(int i=0;i<children.length;i++)
            if(children[i].isDirectory())
                deleteSyncFiles(children[i]);
    }

    File mFile;
    /**
     * Keyed by File.getName(), so records describe one directory's direct children, and a later
     * record for the same name replaces the earlier one.
     */
    HashMap<String,SyncRecord> mRecords;

    public SyncFileDB(File parentDir) throws IOException
    {
        mFile = new File(parentDir,SYNC_FILE_NAME);
        ArrayList<String> recs = FileStore.getRecords(mFile);
        mRecords = new HashMap<String,SyncRecord>();
        for(int i=0;i<recs.size();i++)
        {
            SyncRecord mRec = SyncRecord.fromRecord(recs.get(i));
            mRecords.put(mRec.getFileName(),mRec);
        }
    }

    /**
     * Never returns null: an unknown name gets a blank record with both timestamps at -1, stored
     * at once, so the next save writes it.
     */
    public SyncRecord getSyncRecord(File mFile) throws IOException
    {
        SyncRecord ret = mRecords.get(mFile.getName());
        if(ret==null)
        {
            ret = new SyncRecord();
            ret.setFileName(mFile.getName());
            mRecords.put(ret.getFileName(),ret);
        }
        return ret;
    }

    /**
     * Replaces any record with the same name rather than updating it.
     */
    public void addRecord(File mFile, long localDTS, long mRemoteDTS)
    {
        SyncRecord mSyncRecord = new SyncRecord();
        mSyncRecord.setFileName(mFile.getName());
        mSyncRecord.setLocalDTS(localDTS);
        mSyncRecord.setRemoteDTS(mRemoteDTS);
        mRecords.put(mSyncRecord.getFileName(),mSyncRecord);
    }

    /**
     * Same as save, but any failure is dropped silently.
     */
    public void safeSave()
    {
        try{
            save();
        }catch (Exception e){}
    }

    /**
     * Writes one record per map entry in the map's iteration order, which is unrelated to
     * insertion order.
     */
    public void save() throws IOException
    {
        Iterator<SyncRecord> it = mRecords.values().iterator();
        ArrayList<String> ar = new ArrayList<String>();
        while (it.hasNext())
        {
            SyncRecord ele = it.next();
            ar.add(ele.toRecord());
        }
        FileStore.saveRecords(mFile,ar);
    }

    /**
     * Returns names that have a record but are absent from children; e.g. records {a, b} and
     * children [a, c] give [b]. Children without a record are not reported.
     */
    public ArrayList<String> getDeletedFIles(File children[]) throws IOException
    {
        ArrayList<String> ret = new ArrayList<String>();
        HashMap<String,String> mNewFiles = new HashMap<String,String>();
        for(int i=0;i<children.length;i++)
            mNewFiles.put(children[i].getName(),children[i].getName());
        Set<String> mKeys = mRecords.keySet();
        Iterator<String> it = mKeys.iterator();
        while(it.hasNext())
        {
            String str = it.next();
            if(!mNewFiles.containsKey(str))
                ret.add(str);
        }
        return ret;
    }

    void removeRec(String fileFromList)
    {
        if(mRecords.containsKey(fileFromList))
            mRecords.remove(fileFromList);
    }

    boolean hasRecord(String mKey)
    {
        if(mRecords.containsKey(mKey))
            return true;
        return false;
    }
}
