/*
 * Orders S3 buckets for a listing by name or creation date; type and size give no ordering for
 * buckets.
 */
package com.pelmedex.tools;

import com.amazonaws.services.s3.model.Bucket;

import java.util.Comparator;

public class S3BucketsComparator implements Comparator<Bucket>
{
    SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;

    public S3BucketsComparator(){}

    public S3BucketsComparator(SortCriteriaEnum mSortType)
    {this.mSortType = mSortType;}

    /**
     * Always 0, so compare always goes on to the switch.
     */
    public int compareByType(Bucket lhs, Bucket rhs)
    {return 0;}

    /**
     * Case-sensitive; any exception, such as a null name, counts as equal.
     */
    public int compareByName(Bucket lhs, Bucket rhs)
    {
        try{
        return lhs.getName().compareTo(rhs.getName());
        }catch (Exception e){return 0;}
    }

    public int compareByDate(Bucket lhs, Bucket rhs)
    {
        try{
        return lhs.getCreationDate().compareTo(rhs.getCreationDate());
        }catch (Exception e){return 0;}
    }

    public int compareBySize(Bucket lhs, Bucket rhs)
    {return 0;}

    @Override
    public int compare(Bucket lhs, Bucket rhs)
    {
        int res = compareByType(lhs,rhs);
        if(res!=0)
            return res;
        switch (mSortType)
        {
            // compareBySize is always 0, so a stable sort keeps the input order.
            case SORT_BY_SIZE:return compareBySize(lhs,rhs);
            case SORT_BY_DATE:return compareByDate(lhs,rhs);
            // Type sorting falls back to name.
            case SORT_BY_TYPE:return compareByName(lhs,rhs);
            case SORT_BY_NAME:return compareByName(lhs,rhs);
        }
        return 0;
    }

}
