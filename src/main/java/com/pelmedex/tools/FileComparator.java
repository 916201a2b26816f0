/*
 * Orders files for a listing: directories always come before plain files, and within each group
 * the chosen SortCriteriaEnum decides, defaulting to name.
 */
package com.pelmedex.tools;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>
{
    SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;

    public FileComparator(){}

    public FileComparator(SortCriteriaEnum mSortType)
    {this.mSortType = mSortType;}

    /**
     * Looks only at the directory flag: -1 when just lhs is a directory, 1 when just rhs is, 0
     * when both or neither are.
     */
    public int compareByType(File lhs, File rhs)
    {
        boolean b1 = lhs.isDirectory();
        boolean b2 = rhs.isDirectory();
        if(b1==b2) return 0;
        if(b1) return -1;
        if(b2) return 1;
        return 0;
    }

    public int compareByName(File lhs, File rhs)
    {
        // Case is ignored, so Notes and notes compare as equal.
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    /**
     * getFileMime maps unknown extensions to image/jpg, so such files sort among JPEG images; the
     * types then compare as plain strings.
     */
    public int compareByContentType(File lhs, File rhs)
    {
        String lhsType = FilesListUtils.getFileMime(lhs.getName());
        String rhsType = FilesListUtils.getFileMime(rhs.getName());
        if((lhsType==null)&&(rhsType==null))
            return 0;
        if(lhsType==null)
            return -1;
        if(rhsType==null)
            return 1;
        return lhsType.compareTo(rhsType);
    }

    /**
     * Ascending, so older files come first.
     */
    public int compareByDate(File lhs, File rhs)
    {return Long.compare(lhs.lastModified(), rhs.lastModified());}

    /**
     * Ascending, so smaller files come first.
     */
    public int compareBySize(File lhs, File rhs)
    {return Long.compare(lhs.length(), rhs.length());}

    @Override
    public int compare(File lhs, File rhs)
    {
        int res = compareByType(lhs,rhs);
        if(res!=0)
            return res;
        switch (mSortType)
        {
            case SORT_BY_SIZE:return compareBySize(lhs,rhs);
            case SORT_BY_DATE:return compareByDate(lhs,rhs);
            case SORT_BY_TYPE:return compareByContentType(lhs,rhs);
            case SORT_BY_NAME:return compareByName(lhs,rhs);
        }
        // Reached only for a constant not listed above, which then counts as equal.
        return 0;
    }
}
