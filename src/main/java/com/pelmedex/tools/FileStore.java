/*
 * Reads and writes small record files and raw streams. Record files are a run of
 * DataOutputStream.writeUTF strings, each prefixed by its encoded length, read back with readUTF
 * until the stream ends or an entry fails to decode. Records live either in app-private storage
 * through a Context or in any File; SyncFileDB uses the File variants. Plain-text helpers read
 * whole streams and write strings as UTF-8.
 */
package com.pelmedex.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileStore
{
    static  final String UTF_8 = "UTF-8";
    /**
     * Newline character, used by getLines to split text.
     */
    static final byte REC_SEP = 10;

    /**
     * Decodes with the platform default charset.
     */
    public static String readStreamString(InputStream sIn)throws IOException
    {return new String(readStream(sIn));}

    /**
     * Reads until read returns zero or less; the stream is left open for the caller.
     */
    public static byte [] readStream(InputStream sIn)throws IOException
    {
        byte [] buff = new byte[2048];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true){
            int read = sIn.read(buff);
            if(read<=0) break;
            baos.write(buff, 0, read);
        }
        return baos.toByteArray();
    }

    /**
     * Splits on newline; e.g. a, newline, newline, b gives a, an empty string and b, while a
     * trailing newline adds no empty last entry.
     */
    public static ArrayList<String> getLines(String str)
    {
        ArrayList<String> ret = new ArrayList<String>();
        while (true)
        {
            int tmp = str.indexOf(REC_SEP);
            if(tmp==-1) break;
            String token = str.substring(0,tmp);
            str = str.substring(tmp+1);
            ret.add(token);
        }
        if(str.length()>0)
            ret.add(str);
        return ret;
    }

    /**
     * The loop ends only by exception: EOFException at the end or any decoding error, after which
     * the entries read so far are returned and both streams are closed.
     */
    static ArrayList<String> getRecords(InputStream fin) throws IOException
    {
        DataInputStream din = new DataInputStream(fin);
        ArrayList<String> ret = new ArrayList<String>();
        try
        {while (true)
        {
            ret.add(din.readUTF());
        }
        }catch (Exception e){}
        din.close();
        fin.close();
        return ret;
    }

    /**
     * Any failure, a missing file included, yields an empty list.
     */
    public static ArrayList<String> getRecords(Context ctx, String mFileName) throws IOException
    {try{return getRecords(ctx.openFileInput(mFileName));}catch (Exception e){return new ArrayList<String>();}}

    public static void addRecord(Context ctx, String mFileName, String rec) throws IOException
    {
        // MODE_APPEND adds one record at the end without reading the file first.
        FileOutputStream fOut = ctx.openFileOutput(mFileName, Context.MODE_APPEND);
        DataOutputStream dOut = new DataOutputStream(fOut);
        dOut.writeUTF(rec);
        dOut.close();
        fOut.close();
    }

    /**
     * Rewrites the file without every record equal to rec, so all duplicates go; MODE_PRIVATE
     * truncates before the kept records are written back.
     */
    public static void removeRecord(Context ctx, String mFileName, String rec) throws IOException
    {
        ArrayList<String> mRecs = getRecords(ctx,mFileName);
        FileOutputStream fOut = ctx.openFileOutput(mFileName, Context.MODE_PRIVATE);
        DataOutputStream dOut = new DataOutputStream(fOut);
        for(int i=0;i<mRecs.size();i++)
        {
            if(rec.equals(mRecs.get(i)))
                continue;
            dOut.writeUTF(mRecs.get(i));
        }
        dOut.close();
        fOut.close();
    }

    /**
     * Creates an empty file when absent, then reads it; any failure yields an empty list.
     */
    public static ArrayList<String> getRecords(File mFile) throws IOException
    {try{
        if(!mFile.exists())mFile.createNewFile();
        return getRecords(new FileInputStream(mFile));
    }catch (Exception e){return new ArrayList<String>();}}

    /**
     * FileOutputStream truncates an existing file, so the file ends up holding exactly ar;
     * writeUTF throws for a string whose encoding exceeds 65535 bytes.
     */
    public static void saveRecords(File mFile, ArrayList<String> ar) throws IOException
    {
        if(!mFile.exists())mFile.delete();
        FileOutputStream fOut = new FileOutputStream(mFile);
        DataOutputStream dOut = new DataOutputStream(fOut);
        for (int i=0;i<ar.size();i++)
        {
            dOut.writeUTF(ar.get(i));
        }
        dOut.close();
        fOut.close();
    }

    /**
     * Replaces the file with str encoded as UTF-8.
     */
    public static void saveInFile(File mFile, String str) throws IOException
    {
        if(mFile.exists())
            mFile.delete();
        mFile.createNewFile();
        FileOutputStream fOut = new FileOutputStream(mFile);
        fOut.write(str.getBytes(UTF_8));
        fOut.close();
    }

    /**
     * Null both when the file is absent and when reading fails.
     */
    public  static  String readFile(File file)
    {
        try{
            if(!file.exists())
                return null;
            try (FileInputStream fIn = new FileInputStream(file))
            {
                return readStreamString(fIn);
            }
        }catch (Exception e)
        {return null;}
    }
}
