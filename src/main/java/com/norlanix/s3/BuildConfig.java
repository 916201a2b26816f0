package com.norlanix.s3;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.norlanix.s3";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "SME";
  public final static int VERSION_CODE = 17;
  public final static String VERSION_NAME = "1.7";
}
