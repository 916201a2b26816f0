/*
 * Mutable holder for one queued operation row, read by getNextOperation and copied by
 * addProcessed.
 */
package com.norlanix.swift;

public class CompoundOperationData
{
	public long mID;
	public int mOperType;
	public long mSrvID; 
	public String mContainerName;
	public String mObjectName;
	public String mDestContainerName;
	public String mDestObjectName;
	public String mCommonName;    
}
