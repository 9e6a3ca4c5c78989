/*
 * Pairs raw content bytes with a last-modified time in public mutable fields.
 */
package com.dorbevel.naming;

public class ContentInfo {
  public ContentInfo(byte[] data, long lastModified) {
    this.data = data;
    this.lastModified = lastModified;
  }

  public byte[] data;
  public long   lastModified;
}
