/*
 * Stores S3 server profiles, a queue of pending operations and a log of finished ones in one
 * SQLite file. Each static method that takes a Context opens its own helper and connection, runs
 * its query or change, and closes the connection. It turns exceptions into a default result such
 * as -1, false, null or an empty list. The overloads that take an open SQLiteDatabase never close
 * it, so callers can chain several steps on one connection. Operations are added with
 * addOperation, read oldest first per server by getNextOperation, and moved to the finished table
 * by deleteOperationByID when given the operation data.
 */
package com.norlanix.swift.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.norlanix.swift.CompoundOperationData;
import com.norlanix.swift.S3ServerData;

import java.util.ArrayList;

public class SwiftDBHelper extends SQLiteOpenHelper 
{
	/**
	 * Raising this number makes onUpgrade run on the next open, and it drops and recreates every
	 * table, so all stored servers and operations are lost.
	 */
	public static final int DATABASE_VERSION = 5;
	public static final String DATABASE_NAME = "sme_s3.db";	
	
	/**
	 * Type codes stored in operation_type through the opType arguments.
	 */
	public static final int DEL_OPERATION  = 1;
	public static final int MKDIR_OPERATION = 2;
	public static final int COPY_OPERATION = 3;
	
	private static final String TEXT_TYPE = " TEXT";
	private static final String INT_TYPE  = " INTEGER";
	private static final String COMMA_SEP = ",";
	private static final String NOT_NULL  = " NOT NULL";
	private static final String UNIQUE    = " UNIQUE";
	
	public SwiftDBHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
    /**
     * Column names for server profiles; user_name holds the access key and user_pass holds the
     * secret key.
     */
    public static abstract class ServerRecord implements BaseColumns 
    {
        public static final String TABLE_NAME = "servers";
        public static final String COLUMN_NAME = "srv_name";
        public static final String COLUMN_URL = "srv_url";
        public static final String COLUMN_TENANT_NAME = "tenant_name";
        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_USER_PASS = "user_pass";        
        public static final String COLUMN_DEF_FOLDER = "def_folder";  
    }    
	
    /**
     * srv_name is UNIQUE and NOT NULL. A second server with the same name makes addServer return
     * -1, and renaming to a name already in use makes updateServer return false. user_pass is the
     * only column here that may be NULL.
     */
    private static final String SQL_CREATE_SERVERS =
            "CREATE TABLE " + ServerRecord.TABLE_NAME + " (" +
            ServerRecord._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            ServerRecord.COLUMN_NAME        + TEXT_TYPE + NOT_NULL + UNIQUE + COMMA_SEP +
            ServerRecord.COLUMN_URL         + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            ServerRecord.COLUMN_TENANT_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            ServerRecord.COLUMN_USER_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            ServerRecord.COLUMN_USER_PASS + TEXT_TYPE + COMMA_SEP +
            ServerRecord.COLUMN_DEF_FOLDER + TEXT_TYPE + NOT_NULL +            
            " )"; 
	
    /**
     * Pending operations queue; state holds "processing" while lockOperationForObject has marked a
     * row and NULL otherwise.
     */
    public static abstract class OperationRecord implements BaseColumns 
    {
        public static final String TABLE_NAME = "compund_operations";
        public static final String COLUMN_TYPE = "operation_type";
        public static final String COLUMN_SERVER_ID = "srv_id";
        public static final String COLUMN_CONATINER_NAME = "container_name";
        public static final String COLUMN_OBEJECT_NAME   = "object_name";
        public static final String COLUMN_DEST_CONATINER_NAME = "dest_container_name";
        public static final String COLUMN_DEST_OBEJECT_NAME   = "dest_object_name";
        public static final String COLUMN_COMMON_NAME   = "common_name";
        public static final String COLUMN_STATE  = "state";
    }     	
    
    /**
     * Log of finished operations, with the same column names as the pending queue so a row can be
     * copied over field by field.
     */
    public static abstract class ProcessedOperationRecord implements BaseColumns 
    {
        public static final String TABLE_NAME = "finished_operations";
        public static final String COLUMN_TYPE = "operation_type";
        public static final String COLUMN_SERVER_ID = "srv_id";
        public static final String COLUMN_CONATINER_NAME = "container_name";
        public static final String COLUMN_OBEJECT_NAME   = "object_name";
        public static final String COLUMN_DEST_CONATINER_NAME = "dest_container_name";
        public static final String COLUMN_DEST_OBEJECT_NAME   = "dest_object_name";
        public static final String COLUMN_COMMON_NAME = "common_name";
        public static final String COLUMN_STATE  = "state";
    }     	
    
    private static final String SQL_CREATE_PROCESSED_OPERATIONS =
            "CREATE TABLE " + ProcessedOperationRecord.TABLE_NAME + " (" +
            ProcessedOperationRecord._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            ProcessedOperationRecord.COLUMN_TYPE      + INT_TYPE + NOT_NULL + COMMA_SEP +
            ProcessedOperationRecord.COLUMN_SERVER_ID + INT_TYPE + NOT_NULL + COMMA_SEP +
            ProcessedOperationRecord.COLUMN_CONATINER_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            ProcessedOperationRecord.COLUMN_OBEJECT_NAME   + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            ProcessedOperationRecord.COLUMN_DEST_CONATINER_NAME   + TEXT_TYPE + COMMA_SEP +
            ProcessedOperationRecord.COLUMN_DEST_OBEJECT_NAME     + TEXT_TYPE + COMMA_SEP +            
            ProcessedOperationRecord.COLUMN_COMMON_NAME + TEXT_TYPE + COMMA_SEP +            
            ProcessedOperationRecord.COLUMN_STATE + TEXT_TYPE +
            " )";        
    
    /**
     * container_name and object_name are NOT NULL. addOperation leaves null arguments out of the
     * insert, so a null container or object name makes the insert fail and addOperation return
     * false.
     */
    private static final String SQL_CREATE_OPERATIONS =
            "CREATE TABLE " + OperationRecord.TABLE_NAME + " (" +
            OperationRecord._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            OperationRecord.COLUMN_TYPE      + INT_TYPE + NOT_NULL + COMMA_SEP +
            OperationRecord.COLUMN_SERVER_ID + INT_TYPE + NOT_NULL + COMMA_SEP +
            OperationRecord.COLUMN_CONATINER_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            OperationRecord.COLUMN_OBEJECT_NAME   + TEXT_TYPE + NOT_NULL + COMMA_SEP +
            OperationRecord.COLUMN_DEST_CONATINER_NAME   + TEXT_TYPE + COMMA_SEP +
            OperationRecord.COLUMN_DEST_OBEJECT_NAME     + TEXT_TYPE + COMMA_SEP +            
            OperationRecord.COLUMN_COMMON_NAME + TEXT_TYPE + COMMA_SEP +            
            OperationRecord.COLUMN_STATE + TEXT_TYPE +
            " )";    
    
    private static final String SQL_DELETE_SERVERS =
            "DROP TABLE IF EXISTS " + ServerRecord.TABLE_NAME;    
    
    private static final String SQL_DELETE_OPERATIONS =
            "DROP TABLE IF EXISTS " + OperationRecord.TABLE_NAME;    
    
    private static final String SQL_DELETE_PROCESSSED_OPERATIONS =
            "DROP TABLE IF EXISTS " + ProcessedOperationRecord.TABLE_NAME;    
           
	/**
	 * The exception is only printed. If one CREATE fails, the statements after it do not run and
	 * their tables stay missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		try
		{
			db.execSQL(SQL_CREATE_SERVERS);
			db.execSQL(SQL_CREATE_OPERATIONS);
			db.execSQL(SQL_CREATE_PROCESSED_OPERATIONS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Every version change drops all three tables and rebuilds them through onCreate, with no data
	 * carried over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		db.execSQL(SQL_DELETE_SERVERS);
		db.execSQL(SQL_DELETE_OPERATIONS);
		db.execSQL(SQL_DELETE_PROCESSSED_OPERATIONS);
		
		onCreate(db);
	}
	
    /**
     * The order of these columns matters because getServerList reads them by index 0 to 6.
     */
    static final String[] srv_projection = { ServerRecord._ID, ServerRecord.COLUMN_NAME, ServerRecord.COLUMN_URL,
    	                                     ServerRecord.COLUMN_TENANT_NAME, ServerRecord.COLUMN_USER_NAME, 
    	                                     ServerRecord.COLUMN_USER_PASS, ServerRecord.COLUMN_DEF_FOLDER };          
    
	/**
	 * Builds one S3ServerData per row. On any failure it returns whatever rows were read so far,
	 * which may be an empty list.
	 */
	public static ArrayList<S3ServerData> getServerList(Context context)
	{
		ArrayList<S3ServerData> serverList = new ArrayList<S3ServerData>();
        SQLiteDatabase db = null;
        try
        {
         	SwiftDBHelper mDBHelper = new SwiftDBHelper(context);
         				
	        db = mDBHelper.getReadableDatabase();
	        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
	        Cursor cursor = db.query( ServerRecord.TABLE_NAME, srv_projection, null, null, null, null, null );	        
	        
	        while (cursor.moveToNext()) 
	        {
	        	S3ServerData server = new S3ServerData();

	        	server.setID(cursor.getLong(0));
	        	server.setName(cursor.getString(1));
	        	server.setUrl(cursor.getString(2));
	        	server.setBucketName(cursor.getString(3));
	        	server.setAccessKey(cursor.getString(4));
	        	server.setSecretKey(cursor.getString(5));	    
	        	server.setDefFolder(cursor.getString(6));	    
	        	serverList.add(server);
	        }
	        
	        cursor.close();	        
	        db.close();
	        // Setting db to null after closing marks it closed, so the catch block only closes a
	        // connection the try left open; the other methods use the same pattern.
	        db = null;
        }
        catch (Exception e) 
        {
        	if (db != null)
        		db.close();
        }	
        
        return serverList;		
	}
	
	/**
	 * Returns the new row ID, or -1 if the insert fails, for example on a duplicate name or a null
	 * NOT NULL field. The ID already in server is ignored, so the caller must store the returned
	 * one.
	 */
	public static long addServer(Context context, S3ServerData server)
	{
		long newSrvID = -1;
		SQLiteDatabase db = null;        
		try
		{			     
			ContentValues values = new ContentValues();	        
			SwiftDBHelper mDBHelper = new SwiftDBHelper(context);	
			db = mDBHelper.getWritableDatabase();

			values.put(ServerRecord.COLUMN_NAME, server.getName());
			values.put(ServerRecord.COLUMN_URL, server.getFullURL());
			// tenant_name is NOT NULL, so an empty string is stored to let the row be written.
			values.put(ServerRecord.COLUMN_TENANT_NAME, "");
			values.put(ServerRecord.COLUMN_USER_NAME, server.getAccessKey());
			values.put(ServerRecord.COLUMN_USER_PASS, server.getSecretKey());
			values.put(ServerRecord.COLUMN_DEF_FOLDER, server.getDefFolder());			

			newSrvID = db.insert(ServerRecord.TABLE_NAME, null, values);
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
		}

		return newSrvID;		
	}    
	
	/**
	 * Rewrites every column of the row whose _ID equals server.getID(). Returns true only when
	 * exactly one row changed, so an ID with no row gives false.
	 */
	public static boolean updateServer(Context context, S3ServerData server)
	{
		boolean result = false;
        SQLiteDatabase db = null;
        try
        {		  
            ContentValues values = new ContentValues();   	      
            SwiftDBHelper mDBHelper = new SwiftDBHelper(context);	    		
	        db = mDBHelper.getWritableDatabase();	        

			values.put(ServerRecord.COLUMN_NAME, server.getName());
			values.put(ServerRecord.COLUMN_URL, server.getFullURL());	        	
			values.put(ServerRecord.COLUMN_TENANT_NAME, "");
			values.put(ServerRecord.COLUMN_USER_NAME, server.getAccessKey());
			values.put(ServerRecord.COLUMN_USER_PASS, server.getSecretKey());
			values.put(ServerRecord.COLUMN_DEF_FOLDER, server.getDefFolder());			            
	    
			if (1 == db.update(ServerRecord.TABLE_NAME, values, ServerRecord._ID + " = ?",
					new String [] { String.valueOf(server.getID()) }))
			result = true;			
			
			db.close();
			db = null;		        	    
        }
        catch (Exception e) 
        {
        	if (db != null)
        		db.close();
        }	
        
        return result;
	}	 
	
	/**
	 * Removes the server's queued operations first, on the same connection, and then the server
	 * row itself. Rows in the finished table are left in place. Returns true only when exactly one
	 * server row was deleted.
	 */
	public static boolean deleteServer(Context context, S3ServerData server)
	{
		boolean result = false;
		SQLiteDatabase db = null;        
		try
		{			     
			SwiftDBHelper mDBHelper = new SwiftDBHelper(context);	    	        		
			String [] args = new String [] { String.valueOf(server.getID()) };		
			
			db = mDBHelper.getWritableDatabase();
			// deleteOperationsForServer swallows its own errors, so the server delete still runs
			// if clearing the queue fails.
			deleteOperationsForServer(db, server);	
			
			if (1 == db.delete(ServerRecord.TABLE_NAME, ServerRecord._ID + " = ?", args))
			result = true;

			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
		}			    	                   
        
		return result;
	}
	
	/**
	 * Opens a readable connection for the overload below and closes it afterwards; returns false
	 * on error.
	 */
	public static boolean hasOperationForObject(Context context, int opType, long serverID,
			                                    String containerName, String objectName)
	{
		boolean result = false;
		SQLiteDatabase db = null;        
		try
		{	        					    	
			db = new SwiftDBHelper(context).getReadableDatabase();
			result = hasOperationForObject(db, opType, serverID, containerName, objectName);
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
		}
		
		return result;
	}
	
	/**
	 * The query matches server, container and exact object name only. It returns true when at
	 * least one queued row has all three, and false when none does or the query throws.
	 */
	public static boolean hasOperationForObject(SQLiteDatabase db, int opType, long serverID,
			                                    String containerName, String objectName)
	{
		boolean result = false;
		try
		{	        					    	
	        String[] projection = {
	        	    OperationRecord._ID,
	        	};
	  		
            String[] args = new String [] { String.valueOf(serverID), containerName, objectName };
	        
            Cursor c = db.query( OperationRecord.TABLE_NAME, projection,
	        		             OperationRecord.COLUMN_SERVER_ID + " = ? and " + 
	        		             OperationRecord.COLUMN_CONATINER_NAME + " = ? and "+ 
	        		             OperationRecord.COLUMN_OBEJECT_NAME + " = ?", args, null, null, null );
	        
	        // moveToFirst is true exactly when the cursor has at least one row.
	        result = c.moveToFirst();
	        c.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
		
		return result;
	}	
	
	
	/**
	 * Reports whether any queued row on the same server and container has an object name that is a
	 * prefix of objectName, or that has objectName as a prefix. For example, with a queued
	 * "photos/", both "photos/a.jpg" and "photos" match. The test is a plain string prefix, so
	 * "photos" also matches a queued "photos2/x". An empty objectName matches every row, while a
	 * null one throws inside the try and gives false.
	 */
	public static boolean hasOperationForObjectParent(SQLiteDatabase db, int opType, long serverID,
                                                      String containerName, String objectName)
	{
		boolean result = false;
		try
		{	        					    	
	        String[] projection = {
	        	    OperationRecord._ID,
	        	    OperationRecord.COLUMN_OBEJECT_NAME,
	        	};
	  		
            String[] args = new String [] { String.valueOf(serverID), containerName };
	        
            Cursor cursor = db.query( OperationRecord.TABLE_NAME, projection,
	        		  OperationRecord.COLUMN_SERVER_ID + " = ? and " + 
	        		  OperationRecord.COLUMN_CONATINER_NAME + " = ? ", args, null, null, null );

            while (cursor.moveToNext())
            {
            	String objName = cursor.getString(1);
            	if (objName.startsWith(objectName) ||
            		objectName.startsWith(objName))
            	{
	            	result = true;
	            	break;
            	}
            }
	        
	        cursor.close();
	        
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
		
		return result;
	}	
	
	
	/**
	 * True when the server has any queued row in this container, whatever its object name.
	 */
	public static boolean hasOperationForContainer(SQLiteDatabase db, int opType, long serverID,
			                                       String containerName)
	{
		boolean result = false;
		try
		{	        					    	
	        String[] projection = {
	        	    OperationRecord._ID,
	        	    OperationRecord.COLUMN_OBEJECT_NAME,
	        	};
	  		
            String[] args = new String [] { String.valueOf(serverID), containerName };
	        
            Cursor cursor = db.query( OperationRecord.TABLE_NAME, projection,
	        		             OperationRecord.COLUMN_SERVER_ID + " = ? and " + 
	        		             OperationRecord.COLUMN_CONATINER_NAME + " = ? ", args, null, null, null );

            result = cursor.moveToNext();
	        cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
		
		return result;
	}	
		
	/**
	 * Works on a connection the caller owns and does not close it. Errors are printed and
	 * swallowed.
	 */
	public static void deleteOperationsForServer(SQLiteDatabase db, S3ServerData server)
	{
		try
		{			
			db.delete(OperationRecord.TABLE_NAME, OperationRecord.COLUMN_SERVER_ID + " = ?",
					new String [] { String.valueOf(server.getID()) });
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	        	
	}
	
	/**
	 * Sets state to "processing" on every queued row matching server, container and object. It
	 * returns false on every path, so the result says nothing about whether a row matched.
	 */
	public static boolean lockOperationForObject(Context context, long serverID, String containerName, String objectName)
	{
	   SQLiteDatabase db = null;		   
	   try
	   {	        					    	
			ContentValues values = new ContentValues();	        	            
			values.put(OperationRecord.COLUMN_STATE, "processing");	  	
			
			db = new SwiftDBHelper(context).getWritableDatabase();
	        String[] args = new String [] { String.valueOf(serverID), containerName, objectName };	        
			db.update(OperationRecord.TABLE_NAME, values,
					  OperationRecord.COLUMN_SERVER_ID + " = ? and " +
					  OperationRecord.COLUMN_CONATINER_NAME + " = ? and " +
					  OperationRecord.COLUMN_OBEJECT_NAME + " = ?", args);
		    
			db.close();
			db = null;
	   }
	   catch (Exception e)
	   {
			if (db != null)
				db.close();
			
			e.printStackTrace();
	   }		 
	   return false;
	}
	
	public static boolean unlockOperation(Context context, long serverID, String containerName, String objectName)
	{
	   SQLiteDatabase db = null;		   
	   try
	   {	        					    	
			ContentValues values = new ContentValues();	        	            
			// The cast chooses the String overload of put, since a bare null would fit several
			// overloads, and it stores SQL NULL to clear the mark.
			values.put(OperationRecord.COLUMN_STATE, (String)null);	  	
			
			db = new SwiftDBHelper(context).getWritableDatabase();
	        String[] args = new String [] { String.valueOf(serverID), containerName, objectName };	        
			db.update(OperationRecord.TABLE_NAME, values,
					  OperationRecord.COLUMN_SERVER_ID + " = ? and " +
					  OperationRecord.COLUMN_CONATINER_NAME + " = ? and " +
					  OperationRecord.COLUMN_OBEJECT_NAME + " = ?", args);
		    
			db.close();
			db = null;
	   }
	   catch (Exception e)
	   {
			if (db != null)
				db.close();
			
			e.printStackTrace();
	   }		 
	   return false;
	}
	
	/**
	 * Removes matching queued rows without copying them to the finished table. Like the lock
	 * methods, it returns false on every path.
	 */
	public static boolean deleteOperation(Context context, long serverID, String containerName, String objectName)
	{
	   SQLiteDatabase db = null;		   
	   try
	   {	        					    	
			db = new SwiftDBHelper(context).getWritableDatabase();
	        String[] args = new String [] { String.valueOf(serverID), containerName, objectName };	        
			db.delete(OperationRecord.TABLE_NAME,
					  OperationRecord.COLUMN_SERVER_ID + " = ? and " +
					  OperationRecord.COLUMN_CONATINER_NAME + " = ? and " +
					  OperationRecord.COLUMN_OBEJECT_NAME + " = ?", args);
		    
			db.close();
			db = null;
	   }
	   catch (Exception e)
	   {
			if (db != null)
				db.close();
			
			e.printStackTrace();
	   }		 
	   return false;
	}
	
	/**
	 * Opens a writable connection for the overload below and closes it. Returns false if opening
	 * the connection fails.
	 */
	public static boolean addOperation(Context context, int opType, long serverID, String containerName, 
	                                   String objectName, String destContainer, String destObject,
	                                   String commonName)
	{
		boolean result = false;
		SQLiteDatabase db = null;
		try
		{	        					    	
			db = new SwiftDBHelper(context).getWritableDatabase();	        
		    result = addOperation(db, opType, serverID, containerName, objectName, destContainer, 
		    		              destObject, commonName);
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
		}			    	                   
        
		return result;
	}
		
	/**
	 * Inserts only when hasOperationForObject finds no queued row for the same server, container
	 * and object, so a second request for the same object gives false. Null arguments are left out
	 * of the insert, which makes those columns NULL. Exceptions are dropped without logging.
	 */
	public static boolean addOperation(SQLiteDatabase db, int opType, long serverID, String containerName, 
                                       String objectName, String destContainer, String destObject,
                                       String commonName)
	{
		boolean result = false;		
		try
	    {
		   ContentValues values = new ContentValues();		   
		   if (!hasOperationForObject(db, opType, serverID, containerName, objectName))
		   {
		       values.put(OperationRecord.COLUMN_TYPE, opType);
		       values.put(OperationRecord.COLUMN_SERVER_ID, serverID);
		       
		       if (containerName != null)		          
		          values.put(OperationRecord.COLUMN_CONATINER_NAME, containerName);

		       if (objectName != null)
			      values.put(OperationRecord.COLUMN_OBEJECT_NAME,   objectName);
		    
		       if (destContainer != null)
			      values.put(OperationRecord.COLUMN_DEST_CONATINER_NAME, destContainer);
		       
		       if (destObject != null)
			      values.put(OperationRecord.COLUMN_DEST_OBEJECT_NAME,   destObject);
		       
		       if (commonName != null)
		    	   values.put(OperationRecord.COLUMN_COMMON_NAME, commonName);

			   // insert returns the new row ID, which is at least 1, or -1 on failure, so the
			   // comparison with 0 separates success from failure.
			   result = (db.insert(OperationRecord.TABLE_NAME, null, values) > 0);		   
		   }
	    }
	    catch (Exception e)
	    {		   
	    }		 
		
		return result;
	}
	
	
	/**
	 * Empties the pending queue for all servers but keeps the finished table. It returns false on
	 * every path.
	 */
	public static boolean deleteAllOperations(Context context)
	{
		SQLiteDatabase db = null;
		try
		{	        					    	
			db = new SwiftDBHelper(context).getWritableDatabase();			
			db.delete(OperationRecord.TABLE_NAME, null, null);		    
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
			
			e.printStackTrace();
		}			    	                   
        
		return false;
	}	
	
	/**
	 * Counts pending rows across all servers. It returns -1 only when the query fails, so an empty
	 * queue gives 0.
	 */
	public static int getOperationsCount(Context context)
	{
		int result = -1;
		SQLiteDatabase db = null;
		try
		{	        					    	
			db = new SwiftDBHelper(context).getReadableDatabase();

			// Define a projection that specifies which columns from the database
			// you will actually use after this query.
			String[] projection = {
					OperationRecord._ID,
			};

			Cursor c = db.query( OperationRecord.TABLE_NAME, projection, 
					null, null, null, null, null );

			result = c.getCount();
			c.close();

			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
		}			    	                   
        
		return result;
	}    	
	
	/**
	 * Returns the pending row with the lowest _ID for this server, or null when there is none or
	 * on error. state is not part of the filter, so rows marked "processing" are returned as well.
	 * For example, with rows 4 and 9 queued for the server, row 4 comes back.
	 */
	public static CompoundOperationData getNextOperation(Context context, long serverID)
	{
		CompoundOperationData operData = null;
		SQLiteDatabase db = null;
		try
		{	        					    	
			db = new SwiftDBHelper(context).getReadableDatabase();
			
	        String[] projection = {
	        	    OperationRecord._ID,
	        	    OperationRecord.COLUMN_TYPE,
	        	    OperationRecord.COLUMN_SERVER_ID,
	        	    OperationRecord.COLUMN_CONATINER_NAME,
	        	    OperationRecord.COLUMN_OBEJECT_NAME,
	        	    OperationRecord.COLUMN_DEST_CONATINER_NAME,
	        	    OperationRecord.COLUMN_DEST_OBEJECT_NAME,
	        	    OperationRecord.COLUMN_COMMON_NAME,
	        	    OperationRecord.COLUMN_STATE
	        	};

	  		String[] args = new String [] { String.valueOf(serverID) };
	  		
	        String order = OperationRecord._ID + " ASC";
	        Cursor c = db.query( OperationRecord.TABLE_NAME, projection, 
	        		             OperationRecord.COLUMN_SERVER_ID + " = ? ", 
	        		             args, null, null, order );
	 
	        if (c.moveToNext()) 
	        {
	        	operData = new CompoundOperationData();
	        	
	        	operData.mID = c.getLong(0);
	        	operData.mOperType = c.getInt(1);
	        	operData.mSrvID = c.getInt(2);
	        	operData.mContainerName = c.getString(3);
	        	operData.mObjectName = c.getString(4);
	        	operData.mDestContainerName = c.getString(5);
	        	operData.mDestObjectName = c.getString(6);
	        	operData.mCommonName = c.getString(7);
	        }
	        
	        c.close();
	        
	        db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
			
			e.printStackTrace();
		}			    	                   
        
		return operData;
	}   
	
	/**
	 * Moves one operation from the queue to the finished log on a single connection. The deleted
	 * row count is not checked, so the log entry is written even when no pending row had that ID.
	 */
	public static void deleteOperationByID(Context context, CompoundOperationData operData)
	{
		SQLiteDatabase db = null;        
		try
		{		     
			SwiftDBHelper mDBHelper = new SwiftDBHelper(context);	    	        		
			String [] args = new String [] { String.valueOf(operData.mID) };				
			
			db = mDBHelper.getWritableDatabase();
			
			db.delete(OperationRecord.TABLE_NAME, OperationRecord._ID + " = ?", args);
			addProcessed(db, operData);
			
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();
			
			e.printStackTrace();
		}			    	                   		
	}
	
	/**
	 * Uses OperationRecord's column names, which are the same strings as
	 * ProcessedOperationRecord's, so the values land in the finished table's columns. state is not
	 * copied and stays NULL. A null container or object name makes the insert fail and gives
	 * false.
	 */
	public static boolean addProcessed(SQLiteDatabase db, CompoundOperationData operData)
	{
		boolean result = false;		
		try
	    {
		   ContentValues values = new ContentValues();		   
		   
		   values.put(OperationRecord.COLUMN_TYPE, operData.mOperType);
	       values.put(OperationRecord.COLUMN_SERVER_ID, operData.mSrvID);
	       
	       if (operData.mContainerName != null)		          
	          values.put(OperationRecord.COLUMN_CONATINER_NAME, operData.mContainerName);

	       if (operData.mObjectName != null)
		      values.put(OperationRecord.COLUMN_OBEJECT_NAME,   operData.mObjectName);
	    
	       if (operData.mDestContainerName != null)
		      values.put(OperationRecord.COLUMN_DEST_CONATINER_NAME, operData.mDestContainerName);
	       
	       if (operData.mDestObjectName != null)
		      values.put(OperationRecord.COLUMN_DEST_OBEJECT_NAME,   operData.mDestObjectName);
	       
		   if (operData.mCommonName != null)
		       values.put(OperationRecord.COLUMN_COMMON_NAME,   operData.mCommonName);
		       
		   result = (db.insert(ProcessedOperationRecord.TABLE_NAME, null, values) > 0);		   
		   
	    }
	    catch (Exception e)
	    {		   
	    }		 
		
		return result;
	}
	
	
	/**
	 * Groups by common_name, so each distinct name, with all NULL names forming one group, yields
	 * a single row. Its other columns come from an unspecified row in that group. The caller must
	 * close the returned cursor, and the connection stays open.
	 */
	public static Cursor getProcessedOperationsCursor(SQLiteDatabase db)	
	{
        String[] projection = {
  			    ProcessedOperationRecord._ID,
	        	ProcessedOperationRecord.COLUMN_TYPE,
	        	ProcessedOperationRecord.COLUMN_SERVER_ID,
	        	ProcessedOperationRecord.COLUMN_CONATINER_NAME,
	        	ProcessedOperationRecord.COLUMN_OBEJECT_NAME,
	        	ProcessedOperationRecord.COLUMN_DEST_CONATINER_NAME,
	        	ProcessedOperationRecord.COLUMN_DEST_OBEJECT_NAME,
	        	ProcessedOperationRecord.COLUMN_COMMON_NAME,
	        	ProcessedOperationRecord.COLUMN_STATE
	        };		
		
        return db.query( ProcessedOperationRecord.TABLE_NAME, projection,  
        		         null, null, ProcessedOperationRecord.COLUMN_COMMON_NAME, null, 
        		         ProcessedOperationRecord._ID + " ASC" );
	}
	
	/**
	 * Same grouping and ordering as the finished-table cursor, but applied to the pending queue;
	 * the caller owns and closes the cursor.
	 */
	public static Cursor getPendingOperationsCursor(SQLiteDatabase db)	
	{
        String[] projection = {
  			    OperationRecord._ID,
	        	OperationRecord.COLUMN_TYPE,
	        	OperationRecord.COLUMN_SERVER_ID,
	        	OperationRecord.COLUMN_CONATINER_NAME,
	        	OperationRecord.COLUMN_OBEJECT_NAME,
	        	OperationRecord.COLUMN_DEST_CONATINER_NAME,
	        	OperationRecord.COLUMN_DEST_OBEJECT_NAME,
	        	OperationRecord.COLUMN_COMMON_NAME,
	        	OperationRecord.COLUMN_STATE
	        };		
		
        return db.query( OperationRecord.TABLE_NAME, projection,  
        		         null, null, OperationRecord.COLUMN_COMMON_NAME, null, 
        		         OperationRecord._ID + " ASC" );
	}	
	
	/**
	 * Removes one pending row by ID without logging it to the finished table; errors are swallowed
	 * without output.
	 */
	public static void deleteOperationByID(Context context, long operationID)
	{
		SQLiteDatabase db = null;        
		try
		{		     
			SwiftDBHelper mDBHelper = new SwiftDBHelper(context);	    	        		
			String [] args = new String [] { String.valueOf(operationID) };				
			
			db = mDBHelper.getWritableDatabase();			
			db.delete(OperationRecord.TABLE_NAME, OperationRecord._ID + " = ?", args);
			
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();			
		}			    	                   		
	}
	
	/**
	 * Removes one row from the finished log by ID. A missing ID or a failure passes silently.
	 */
	public static void deleteProcessedOperationByID(Context context, long operationID)
	{
		SQLiteDatabase db = null;        
		try
		{		     
			SwiftDBHelper mDBHelper = new SwiftDBHelper(context);	    	        		
			String [] args = new String [] { String.valueOf(operationID) };				
			
			db = mDBHelper.getWritableDatabase();			
			db.delete(ProcessedOperationRecord.TABLE_NAME, ProcessedOperationRecord._ID + " = ?", args);
			
			db.close();
			db = null;
		}
		catch (Exception e)
		{
			if (db != null)
				db.close();			
		}			    	                   		
	}	
	
}
