/*
 * Supplies helpers for a file browser: extension and MIME lookup, opening a file in another app,
 * building the rows shown for a directory, and recursive copy and delete. Row building picks, per
 * entry, a folder resource, a synced-folder resource when SyncFileDB finds its marker, a thumbnail
 * flag for png and jpg, the icon of the first app that views the file, or a generic file resource.
 * At the storage root, names become localized internal or external storage labels.
 */
package com.pelmedex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.norlanix.s3.R;
import com.pelmedex.adapters.ListItem;
import com.pelmedex.sync.SyncFileDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilesListUtils
{
    /**
     * Label of the row that getFileItems puts first for going up a level.
     */
    public static String UPPER_FOLDER_NAME = "../";

    /**
     * Text after the last dot, lowercased; with no dot lastIndexOf gives -1 and the whole name
     * comes back, e.g. README gives readme and Photo.JPG gives jpg. A null name gives an empty
     * string.
     */
    public static String getFileExt(String fileName)
    {
        try
        {return fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
        }catch (Exception e)
        {return "";}
    }

    /**
     * Only checks whether an activity can view the file; nothing is started. Any exception reports
     * false.
     */
    public static boolean hasAppFor(Context ctx, String fileName)
    {
        try{
            PackageManager mPm = ctx.getPackageManager();
            String suffix = getFileExt(fileName);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(suffix);
            Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
            mIntent.setType(mimeType);
            List<ResolveInfo> activities = mPm.queryIntentActivities(mIntent,0);
            if(activities.size()>0)
                return true;
            return false;
        }catch (Exception e){return false;}
    }

    /**
     * The FileProvider authority is the package name plus ".provider". If that lookup fails,
     * "com.norlanix.s3" is used as it stands.
     */
    public static void showInDefApp(Context ctx, File mFile)
    {
        try{
            String suffix = getFileExt(mFile.getName());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(suffix);
            String prName = "com.norlanix.s3";
            try{
                prName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).packageName + ".provider";
            }catch (Exception e){}
            // FileProvider turns the file into a content URI and throws when the file is outside
            // the provider's configured paths, which lands in the dialog below.
            Uri mUri = FileProvider.getUriForFile(ctx,prName,mFile);
            Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
            mIntent.setDataAndType(mUri,mimeType);
            // Grants the receiving app read access to that content URI.
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needed when ctx is not an Activity.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(mIntent);
        }catch (Exception e)
        {
            // Any failure above, including no app for the type, ends here with a message instead
            // of an exception.
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
            alertDialog.setMessage("Cannot open the file");
            alertDialog.show();
        }
    }

    /**
     * Never returns null or empty: an unknown extension falls back to image/jpg.
     */
    public  static String getFileMime(String fileName)
    {
        String suffix = getFileExt(fileName);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(suffix);
        if((mimeType==null)||(mimeType.length()==0))mimeType = "image/jpg";
        return mimeType;
    }

    /**
     * Builds, without starting it, a view intent with a file URI; getFileIconEx uses it to find
     * which apps handle the file.
     */
    public static Intent getDefaultApp(File mFile)
    {
        String suffix = getFileExt(mFile.getName());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(suffix);

        Uri data = Uri.fromFile(mFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(data, mimeType);
        return intent;
    }

    /**
     * Icon of the first default-category activity that can view the file, or null when none
     * matches.
     */
    public static Drawable getFileIconEx(Activity mActivity,File mFile)
    {
        Intent mIntent = getDefaultApp(mFile);
        Drawable ret = null;
        PackageManager mPackageManager = mActivity.getPackageManager();
        List<ResolveInfo> mAllowedActivities = mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(mAllowedActivities.size()>0)
        {
            ResolveInfo selected = mAllowedActivities.get(0);
            ret = selected.loadIcon(mPackageManager);
        }
        return ret;
    }

    /**
     * Locale date of the last change, plus the size for files, e.g. a 1536-byte file gives the
     * date then / 1.5 KB; null if anything throws.
     */
    static String getSecondLineText(File mFile)
    {
        try{
        StringBuilder sb = new StringBuilder();
        sb.append(new Date(mFile.lastModified()).toLocaleString());
        if(!mFile.isDirectory())
        {
            long mSize = mFile.length();
            sb.append(" / ");
            sb.append(humanReadableByteCount(mSize));
        }
        return sb.toString();
        }catch (Exception e){return null;}
    }

    /**
     * Builds one row per entry of items, in the same order; root marks a listing of storage
     * volumes, whose names become storage labels on API 21 and up. Unlike getFileItems, it adds no
     * row for going up.
     */
    public static ListItem [] __getFileItems(Activity mActivity,boolean root,File[] items)
    {
        ListItem[] mItems = new ListItem[items.length ];
        for (int i = 0; i < items.length; i++)
        {
            // Only a png/jpg item itself is shown as a thumbnail.
            boolean bHasThumbnails = false;
            int currResourceId = -1;
            Drawable icon = null;
            if (items[i].isDirectory())
            {
                currResourceId = R.drawable.ic_list_folder_ex;
                if(SyncFileDB.hasSync(items[i]))
                    currResourceId =  R.drawable.ic_synced_folder;
            }else
            {
                currResourceId = -1;
                // The app icon is fetched first and dropped for png or jpg, whose rows show a
                // thumbnail instead; the extension is lowercased, so JPG matches but jpeg does
                // not.
                icon = FilesListUtils.getFileIconEx(mActivity,items[i]);
                String ext = getFileExt(items[i].getName());
                if(("png".equals(ext))||("jpg".equals(ext)))
                {
                    bHasThumbnails = true;
                    icon = null;
                }
                else
                {
                    if (icon == null)
                        currResourceId = R.drawable.file;
                }
            }

            String fileName  = items[i].getName();
            // On a root listing each item is expected to be a storage volume path, since
            // isExternalStorageRemovable throws for a path outside every volume.
            if((root)&&(Build.VERSION.SDK_INT>=21))
            {
                if (Environment.isExternalStorageRemovable(items[i]))
                    fileName = mActivity.getString(R.string.ExternalStorage);
                else
                    fileName = mActivity.getString(R.string.InternalStorage);
            }
            mItems[i]  = new ListItem(fileName,icon,currResourceId);
            mItems[i] .mObject  = items[i] ;
            mItems[i] .mHaveThumbnials  = bHasThumbnails;
            mItems[i] .mSecondTxt  = getSecondLineText(items[i]);
        }
        return mItems;
    }

    /**
     * Deletes depth first, so each directory is empty before its own delete; failed deletes are
     * not reported.
     */
    public static  void deleteFile(File mFile)
    {
        if(!mFile.isDirectory())
            mFile.delete();
        else
        {
            File children[] = mFile.listFiles();
            // An unreadable directory lists as null; it is then only tried as is.
            if(children!=null)
            for(int i=0;i<children.length;i++)
            {
                if(children[i].isDirectory())
                    deleteFile(children[i]);
                else
                    children[i].delete();
            }
            mFile.delete();
        }
    }

    /**
     * Copies a file in 1 KB chunks, overwriting newFile, or a directory tree recursively; an
     * existing target directory is reused, so its other contents stay and same-named files are
     * overwritten.
     */
    public static void copyFile(File mSrcFile, File newFile) throws IOException
    {
        if(!mSrcFile.isDirectory())
        {
            byte [] buff = new byte[1024];
            try (InputStream sIn = new FileInputStream(mSrcFile);
                 OutputStream oOut = new FileOutputStream(newFile))
            {
                while (true)
                {
                    int read = sIn.read(buff);
                    if(read<=0)
                        break;
                    oOut.write(buff,0,read);
                }
            }
        }
        else
        {
            if(!newFile.exists())
                newFile.mkdir();
            String[] children = mSrcFile.list();
            for(int i=0;i<children.length;i++)
                copyFile(new File(mSrcFile,children[i]),
                        new File(newFile, children[i]));
        }
    }

    /**
     * Uses powers of 1024: exp is the whole number of 1024 steps and picks the prefix letter. E.g.
     * 1536 gives exp 1, prefix K and 1536 / 1024 = 1.5, so 1.5 KB. Anything under 1024, negatives
     * included, prints as plain bytes, and the decimal mark follows the default locale.
     */
    public static String humanReadableByteCount(long bytes)
    {
            if (bytes < 1024) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp-1) + "";
            return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * Same rows as __getFileItems, plus a leading up-level row when mDir and its parent are both
     * writable; that row carries mDir itself as its object. A null mDir marks the storage root,
     * which gets storage labels on API 21 and up.
     */
    public static ArrayList<ListItem> getFileItems(Activity mActivity,File mDir, File[] children)
    {
        ArrayList<ListItem> mItems = new ArrayList<ListItem>();

        if((mDir!=null)&&(mDir.canWrite())&&
                (mDir.getParentFile()!=null)&&
                (mDir.getParentFile().canWrite()))
        {
            ListItem mItem = new ListItem(UPPER_FOLDER_NAME,null,-1);
            mItem.mObject = mDir;
            mItem.mHaveThumbnials = false;
            mItem.mSecondTxt  = "";
            mItems.add(mItem);
        }
        for (int i = 0; i < children.length; i++)
        {
            boolean bHasThumbnails = false;
            int currResourceId = -1;
            Drawable icon = null;
            if (children[i].isDirectory())
            {
                currResourceId = R.drawable.ic_list_folder_ex;
                if(SyncFileDB.hasSync(children[i]))
                    currResourceId = R.drawable.ic_synced_folder;
            }
            else
            {
                currResourceId = -1;
                icon = FilesListUtils.getFileIconEx(mActivity,children[i]);
                String ext = getFileExt(children[i].getName());
                if(("png".equals(ext))||("jpg".equals(ext)))
                {
                    bHasThumbnails = true;
                    icon = null;
                }
                else
                {
                    if (icon == null)
                        currResourceId = R.drawable.file;
                }
            }
            String fileName  = children[i].getName();
            if((mDir==null)&&(Build.VERSION.SDK_INT>=21))
            {
                if (Environment.isExternalStorageRemovable(children[i]))
                    fileName = mActivity.getString(R.string.ExternalStorage);
                else
                    fileName = mActivity.getString(R.string.InternalStorage);
            }
            ListItem mItem = new ListItem(fileName,icon,currResourceId);
            mItem.mObject  = children[i] ;
            mItem.mHaveThumbnials  = bHasThumbnails;
            mItem.mSecondTxt  = getSecondLineText(children[i]);
            mItems.add(mItem);
        }
        return mItems;
    }

}
