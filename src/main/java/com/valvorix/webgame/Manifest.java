package com.valvorix.webgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /** Permission required to use the Google Cloud Messaging For Android service.
     */
    public static final String C2D_MESSAGE = "jp.spsv.hollywood.permission.C2D_MESSAGE";
  }
}
