package com.dorbevel.util;

/**
 * An object that holds resources to free when its remote clients let go of it.
 */
public interface ReleasableResource
{
  public void releaseResource();
}
