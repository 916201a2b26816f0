/*
 * Helpers for an S3-compatible server: building an authenticated client from server data, making
 * list requests that treat / as a folder separator, writing zero-byte folder keys, and splitting
 * keys into a parent path and a last segment. Folders exist only as key prefixes, so the path
 * helpers and the list requests share one delimiter.
 */
package com.pelmedex.tools;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.norlanix.swift.S3ServerData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class S3Utils {

    public static final String DEF_DIR_DELIMTER = "/";


    /**
     * Joins every segment but the last with /. So a/b/c.txt gives a/b, and a/b/ gives a because
     * split drops the trailing empty piece. A single segment gives an empty string. objectPath
     * must not be null.
     */
    public static String getObjectParent(String objectPath){
        StringBuilder sb =new StringBuilder();
        String[] prt = objectPath.split(S3Utils.DEF_DIR_DELIMTER);
        for(int i=0;i<prt.length-1;i++){
            if(i>0) sb.append(S3Utils.DEF_DIR_DELIMTER);
            sb.append(prt[i]);
        }
        return  sb.toString();
    }

    public static String getObjectShortName(String objectPath) {
        try {
            // A key of / alone splits into an empty array, so the index is -1 and the catch
            // returns an empty string. A null path ends the same way.
            String[] prt = objectPath.split(S3Utils.DEF_DIR_DELIMTER);
            return prt[prt.length - 1];
        }catch (Exception e){
            return "";
        }
    }


    public static AmazonS3Client getClient(S3ServerData s3data)throws Exception
    {
        //Authenticate
        BasicAWSCredentials credentials = new BasicAWSCredentials(s3data.getAccessKey(),s3data.getSecretKey());
        AmazonS3Client res = new AmazonS3Client(credentials);
        res.setEndpoint(s3data.getFullURL());
        // System.setProperty is JVM-wide, so this turns off download MD5 checks for every client
        // in the process, not only this one.
        System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
        res.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(false).disableChunkedEncoding().build());
        return res;
    }

    public static AmazonS3Client getClient(String s3dataString)throws Exception{
        S3ServerData s3data =  S3ServerData.getFromDataString(s3dataString);
        return getClient(s3data);
    }



    /**
     * With a prefix such as photos/ and the / delimiter, the listing returns direct children as
     * objects and deeper levels as common prefixes. A null folder lists the bucket's top level.
     */
    public static ListObjectsRequest getListRequest(String bucketName, String folderName)
    {

        ListObjectsRequest res = new ListObjectsRequest();
        res.setBucketName(bucketName);
        if (folderName!=null) res.setPrefix(folderName);
        res.setDelimiter(S3Utils.DEF_DIR_DELIMTER);
        return  res;
    }




    /**
     * Any failure comes back as an empty PutObjectResult, so callers never see an exception from
     * this overload.
     */
    public static PutObjectResult createFolder(AmazonS3Client s3Client, String bucketName, String folderName)
    {
        try {
         return createFolder(s3Client, bucketName, folderName,true);
        }catch (Exception e)
        {
            return new PutObjectResult();
        }
    }

    /**
     * Writes a zero-length object whose key is folderName. When createMarker is true a failed put
     * yields an empty PutObjectResult; otherwise the exception propagates to the caller.
     */
    public static PutObjectResult createFolder(AmazonS3Client s3Client, String bucketName, String folderName,boolean createMarker) throws Exception
    {
        PutObjectRequest putObjectRequest;
        PutObjectResult res;
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        // The key goes as it is: the SDK encodes it for the request.
        putObjectRequest = new PutObjectRequest(bucketName, folderName, emptyContent, metadata);
        try {
            res = s3Client.putObject(putObjectRequest);
        }catch (Exception e)
        {
            if(createMarker){
                res = new PutObjectResult();
            }else{
                throw e;
            }
        }
        return res;
    }

    public static ListObjectsV2Request getListRequest2(String bucketName, String folderName)
    {

        ListObjectsV2Request res = new ListObjectsV2Request();
        res.setBucketName(bucketName);
        if (folderName!=null) res.setPrefix(folderName);
        res.setDelimiter(S3Utils.DEF_DIR_DELIMTER);
        return  res;
    }
}
