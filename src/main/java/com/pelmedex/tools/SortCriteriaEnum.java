/*
 * Lists the four orders S3ObjectComparator applies once files and folders are separated.
 */
package com.pelmedex.tools;

public enum SortCriteriaEnum{
    SORT_BY_NAME,SORT_BY_DATE,SORT_BY_TYPE,SORT_BY_SIZE
}
