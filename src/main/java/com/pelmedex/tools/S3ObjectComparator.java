/*
 * Orders list rows that hold either a String, treated as a folder, or an S3ObjectSummary, treated
 * as a file. compare first calls sameType, which puts every file before every folder. It then
 * breaks ties by the criterion chosen at construction. The static getters pull a name, size or
 * date out of a row and fall back to 0 or null for empty rows and folders. Each compareBy method
 * turns any exception into 0, meaning equal.
 */
package com.pelmedex.tools;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelmedex.adapters.ListItem;

import java.util.Comparator;

public class S3ObjectComparator implements Comparator<ListItem> {

    SortCriteriaEnum mSortType;


    /**
     * Returns a file row's last-modified time in epoch milliseconds. Folders, empty rows and other
     * types give 0, so they sort as oldest. A summary with no last-modified date throws here, and
     * compareByDate catches it.
     */
    public static long getObjectDate(ListItem item){
        if (item ==null) return 0;
        if (item.mObject == null) return 0;

        if (item.mObject instanceof String) {
            return 0;
        }else if (item.mObject instanceof S3ObjectSummary) {
            return  ((S3ObjectSummary)item.mObject).getLastModified().getTime();
        } else{
            return 0;
        }
    }

   /**
    * A folder row returns its String as is. A file row returns the last key segment, so key
    * a/b/c.txt gives c.txt. Anything else gives null, which compareByName reports as equal.
    */
   public static String getObjectName(ListItem item) {
       if(item==null) return null;
       if(item.mObject==null)return null;

       if(item.mObject instanceof String){
           return item.mObject.toString();
       }else if(item.mObject instanceof S3ObjectSummary){
           return S3Utils.getObjectShortName(((S3ObjectSummary) item.mObject).getKey());
       }else{
           return null;
       }
   }

   public static long getObjectSize(ListItem item) {
       if (item ==null) return 0;
       if (item.mObject == null) return 0;

       if (item.mObject instanceof String) {
           return 0;
       }else if (item.mObject instanceof S3ObjectSummary) {
           return ((S3ObjectSummary)item.mObject).getSize();
       } else{
           return 0;
       }
   }


    public static boolean isFolder(ListItem item) {
        if(item==null) return false;
        if(item.mObject==null)return false;

        if(item.mObject instanceof String){
            return true;
        }else{
            return false;
        }
    }

    public S3ObjectComparator(SortCriteriaEnum sect) {
        mSortType=sect;
    }
    public S3ObjectComparator() {
        mSortType=SortCriteriaEnum.SORT_BY_NAME;
    }

    S3ObjectSummary getAsFile(ListItem item) {
        if(item==null) return null;
        if(item.mObject==null)return null;

        if(!(item.mObject instanceof S3ObjectSummary)){
            return null;
        }
        return  (S3ObjectSummary)item.mObject;

    }


    public int compareByName(ListItem obj1, ListItem obj2){
        int res=0;
        try{
            // String.compareTo is case-sensitive, so B sorts before a. A null name throws, and the
            // catch leaves 0.
            res=getObjectName(obj1).compareTo(getObjectName(obj2));
        }catch (Exception e){
            //do nothing
        }
        return res;

    }

    public int compareBySize(ListItem obj1, ListItem obj2){
        int res=0;
        try{
            res=Long.compare(getObjectSize(obj1), getObjectSize(obj2));
        }catch (Exception e){
            //do nothing
        }
        return res;
    }

    public int compareByDate(ListItem obj1, ListItem obj2){
        int res=0;
        try{
            res=Long.compare(getObjectDate(obj1), getObjectDate(obj2));
        }catch (Exception e){
        //do nothing
        }
        return res;
    }

    public int compareByType(ListItem obj1, ListItem obj2){
        int res=0;
        try{
            if(isFolder(obj1)){
                if(isFolder(obj2)){
                    return 0;
                }else{
                    return 1;
                }
            }
            if(isFolder(obj2)){
                return -1;
            }
            // Two files are ordered by comparing the strings FilesListUtils.getFileMime returns
            // for their names. Any exception leaves res at 0.
            res=FilesListUtils.getFileMime(getObjectName(obj1))
                    .compareTo(FilesListUtils.getFileMime(getObjectName(obj2)));
        }catch (Exception e){
            //do nothing
        }
        return res;
    }

    /**
     * Returns 1 when only obj1 is a folder and -1 when only obj2 is, so an ascending sort puts
     * files first and folders last. A 0 means both rows are the same kind, and the chosen
     * criterion must decide.
     */
    public int sameType(ListItem obj1, ListItem obj2){

        try{
            if(isFolder(obj1)){
                if(isFolder(obj2)){
                    return  0;
                }else{
                    return 1;
                }
            }
            if(isFolder(obj2)){
                return -1;
            }
        }catch (Exception e){
            //do nothing
        }
        return 0;
    }


    @Override
    public int compare(ListItem obj1, ListItem obj2) {
        // A nonzero result already fixes the order, so the criterion only ever compares two files
        // or two folders. Two folders compare equal on size and date because both give 0.
        int sameType = sameType(obj1,obj2);
        if (sameType!=0) return sameType;

        switch (mSortType)
        {
            case SORT_BY_NAME:{
                return compareByName(obj1,obj2);
            }
            case SORT_BY_SIZE:{
                return compareBySize(obj1,obj2);
            }
            case SORT_BY_DATE:{
                return compareByDate(obj1,obj2);
            }
            case SORT_BY_TYPE:{
                return compareByType(obj1,obj2);
            }
            default:{
                return 0;
            }
        }
    }
}
