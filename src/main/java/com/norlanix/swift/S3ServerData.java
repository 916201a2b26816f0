package com.norlanix.swift;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection settings for one S3 server. toDataString and getFromDataString pack all seven fields
 * into one String in a fixed order.
 */
public class S3ServerData 
{
   protected long   mID;
   protected String mName;
   protected String mURL;
   protected String mBucket;
   protected String mAccessKeyID;
   protected String mSecretKey;
   protected String mDefFolder;
   
   public S3ServerData()
   {   
   }
   
   public long getID()
   {
	   return mID;
   }
   
   public void setID(long serverID)
   {
	   mID = serverID;
   }
   
   public String getName()
   {
	   return mName;
   }
   
   public void setName(String name)
   {
	   mName = name;
   }
   
   public String getFullURL()
   {
	   return mURL;
   }
   
   public void setUrl(String url)
   {
	   mURL = url;   
   }   
   
   public String getBucketName()
   {
	   return mBucket;
   }
   
   public void setBucketName(String name)
   {
	   mBucket = name;
   }
   
   public String getAccessKey()
   {
	   return mAccessKeyID;
   }
   
   public void setAccessKey(String key)
   {
	   mAccessKeyID = key;
   }
   
   public String getSecretKey()
   {
	   return mSecretKey;
   }
   
   public void setSecretKey(String key)
   {
	   mSecretKey = key;
   }
   
   public String getDefFolder()
   {
	   return mDefFolder;
   }
   
   public void setDefFolder(String name)
   {
	   mDefFolder = name;
   }   
   
   /**
    * Every string field must be non-null, because writeUTF throws NullPointerException on null.
    * Each must also encode to at most 65535 bytes. Layout is an 8-byte ID, then for each string a
    * 2-byte length followed by modified UTF-8 bytes, so a name "abc" takes 5 bytes. Each byte
    * becomes one char, so any ID and length survive the trip through a String.
    */
   public String toDataString() throws IOException
   {
	   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
       DataOutputStream data = new DataOutputStream(bytes);       
       
       data.writeLong(mID);
       data.writeUTF(mName);
       data.writeUTF(mURL);
       data.writeUTF(mBucket);
       data.writeUTF(mAccessKeyID);
       data.writeUTF(mSecretKey);
       data.writeUTF(mDefFolder);
       
       return new String(bytes.toByteArray(), "ISO-8859-1");
   }
   
   /**
    * Reads the fields in exactly the order toDataString writes them, so adding or reordering a
    * field means changing both methods. Input shorter than that layout throws EOFException.
    */
   public static S3ServerData getFromDataString(String dataString) throws IOException
   {
	   ByteArrayInputStream bytes = new ByteArrayInputStream(dataString.getBytes("ISO-8859-1"));
       DataInputStream data = new DataInputStream(bytes);   	
       
       S3ServerData server = new S3ServerData();
       server.mID = data.readLong();
       server.mName = data.readUTF();
       server.mURL = data.readUTF();
       server.mBucket = data.readUTF();
       server.mAccessKeyID = data.readUTF();
       server.mSecretKey   = data.readUTF();
       server.mDefFolder   = data.readUTF();
       
       return server;
   }
}
