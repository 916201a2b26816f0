/*
 * Keeps a plain-text log in the app's private files directory, one .log file per minute, named by
 * the device's local time. logString and logErr append to the current minute's file. getLogFiles
 * finds all log files, and limitLogs and clearLogs delete them. logsText or zipFolder gather them
 * for sendLogFiles to hand to a mail app. Most entry points catch and drop their own errors, so a
 * logging failure doesn't reach the caller.
 */
package com.pelmedex.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SMELogger {

    static final String LOG_FILE_EXT=".log";
    static final String ZIP_FILE_EXT=".zip";



    /**
     * Archives from zipFolder aren't .log files, so clearLogs leaves them. This method removes
     * every .zip in the files directory.
     */
    public static void clearZipFiles(Context ctx){
        File[] fls = ctx.getFilesDir().listFiles();
        for(int i=0;i<fls.length;i++){
            if(fls[i].getName().endsWith(ZIP_FILE_EXT)){
                fls[i].delete();
            }
        }
    }


    public static void clearLogs(Context ctx,boolean skipCurrent){
        try {

            for (File fls : getLogFiles(ctx,skipCurrent)) {
                fls.delete();
            }
        }catch (Exception e){

        }
    }

    /**
     * Builds one string that gives each log file's name on its own line, followed by its contents.
     * Any read error returns null rather than partial text. Bytes are decoded with the platform
     * default charset, the same one logString encodes with.
     */
    public static String logsText(Context ctx){
        try {
            byte[] buffer = new byte[4096];

            ByteArrayOutputStream outr = new ByteArrayOutputStream();
            File[] fls = getLogFiles(ctx,false);

            for(int i=0;i<fls.length;i++){
                if(!fls[i].getName().endsWith(LOG_FILE_EXT)){
                    continue;
                }
                BufferedInputStream origin = null;
                FileInputStream fi = new FileInputStream(fls[i]);

                origin = new BufferedInputStream(fi, buffer.length);
                outr.write(fls[i].getName().getBytes());
                outr.write(("\n").getBytes());

                int count;
                while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                    outr.write(buffer, 0, count);
                }
                origin.close();
            }
            return new String(outr.toByteArray());
        }catch (Exception e){
            return null;
        }


    }

    /**
     * Uses minute resolution: every write within the same minute lands in one file, and the next
     * minute starts a new file. zipFolder uses the same stamp, so a second archive made in the
     * same minute overwrites the first.
     */
    static String getLogFileName()  {

        return DateFormat.format("dd_MM_yyyy_HH_mm",Calendar.getInstance()).toString();

    }

    public static File zipFolder(Context ctx, boolean skipCurrent){
        try {
            BufferedInputStream origin = null;
            byte[] buffer = new byte[4096];
            String zipFileName = getLogFileName()+ZIP_FILE_EXT;

            FileOutputStream dest = ctx.openFileOutput(zipFileName, Context.MODE_PRIVATE);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            File[] fls = getLogFiles(ctx,skipCurrent);

            for(int i=0;i<fls.length;i++){

                FileInputStream fi = new FileInputStream(fls[i]);

                origin = new BufferedInputStream(fi, buffer.length);
                out.putNextEntry(new ZipEntry(fls[i].getName()));
                int count;

                while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, count);
                }
                origin.close();
            }

            out.close();

            // The check comes after the archive is written, so with no logs an empty .zip stays
            // behind until clearZipFiles runs.
            if (fls.length==0) return null;

            File res =new File(ctx.getFilesDir(),zipFileName);
            return res;

        }catch (Exception e){
            return null;
        }
    }

    public static void sendLogFiles(Context ctx, String topic, String email,boolean sendAsZip,boolean clearOnSend){
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, topic);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            if (sendAsZip) {
                File zz = zipFolder(ctx, false);
                // The mail app reads the archive through the FileProvider. With no logs nothing is
                // attached.
                if (zz != null) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", zz));
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                emailIntent.setType("application/zip");
            } else {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logsText(ctx));
                emailIntent.setType("text/plain");
            }
            // Clearing runs after the archive or text is built, so the message still carries the
            // logs even though the files are gone before the mail app opens.
            if(clearOnSend){
                SMELogger.clearLogs(ctx, false);
            }
            // Errors such as no app handling ACTION_SEND are swallowed, so the caller gets no sign
            // that nothing was sent.
            ctx.startActivity(emailIntent);
        }catch (Exception e){

        }
    }

    /**
     * Returns .log files in the order listFiles gives them, which isn't sorted. skipCurrent drops
     * the file named for the present minute. Any failure, such as listFiles returning null, gives
     * an empty array.
     */
    public static File[] getLogFiles(Context ctx,boolean skipCurrent){
        try {
            String currentName = getLogFileName() + LOG_FILE_EXT;
            List<File> res = new ArrayList<File>();
            File[] fc = ctx.getFilesDir().listFiles();
            for (int i = 0; i < fc.length; i++) {
                if (!fc[i].getName().endsWith(LOG_FILE_EXT)) continue;
                if (skipCurrent) {
                    if (!currentName.equals(fc[i].getName())) {
                        res.add(fc[i]);
                    }
                } else {
                    res.add(fc[i]);
                }
            }
            File[] result = new File[res.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = res.get(i);
            }

            return result;
        }catch (Exception e){
            return new File[0];
        }
    }



    /**
     * Sorts the given array in place, oldest lastModified first, and returns that same array.
     */
    static File[] sortByDate(File[] files){
        Arrays.sort(files, new Comparator<File>(){
            public int compare(File f1, File f2){
                return  Long.compare(f1.lastModified(), f2.lastModified());
            } });
        return files;
    }

    /**
     * The current minute's file is never counted or deleted. Nothing happens when the count is at
     * most maxAmount. Otherwise the oldest files go, so the newest maxAmount stay.
     */
    public static void limitLogs(Context ctx,int maxAmount){
        try{
            File[] files =getLogFiles(ctx,true);
            if(files.length<=maxAmount) return;
            files =sortByDate(files);
            // With 7 files and maxAmount 5, this deletes indexes 0 and 1, the two oldest.
            for(int i=0;i<files.length-maxAmount;i++){
                files[i].delete();
            }
        }catch (Exception e){
            //do nothing
        }
    }

    public static void logString(Context ctx, String data){
        try {
            // MODE_APPEND creates the minute's file if needed and adds to it otherwise. A null
            // data throws at write; the catch drops it, so nothing is logged.
            FileOutputStream out = ctx.openFileOutput(getLogFileName()+LOG_FILE_EXT, Context.MODE_APPEND);
            out.write(data.getBytes());
            out.write('\n');
            out.close();
        }catch (Exception e){
            //do nothing
        }
    }

    public static void logErr(Context ctx, Throwable e){
        StringBuilder sb = new StringBuilder();
        // A null throwable becomes an empty-message Exception, so a trace is still written. A null
        // message appears as the text null.
        if(e==null)e = new Exception("");
        sb.append(e.getMessage());
        sb.append("\n");
        sb.append(e.getClass().getName());
        // Each stack frame adds four lines: class, method, file and line number.
        StackTraceElement[] st = e.getStackTrace();
        if (st!=null){
            for(int i=0;i< st.length;i++){
                sb.append("\n");
                sb.append(st[i].getClassName());
                sb.append("\n");
                sb.append(st[i].getMethodName());
                sb.append("\n");
                sb.append(st[i].getFileName());
                sb.append("\n");
                sb.append(st[i].getLineNumber());
                sb.append("\n");
            }
        }
        logString(ctx,sb.toString());

    }

}
