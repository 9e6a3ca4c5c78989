package com.dorbevel.server.http;

import java.io.IOException;

/**
 * An I/O failure on the client connection itself; it ends the connection rather than being
 * reported to the client.
 */
public class HttpIOException extends IOException {
  public HttpIOException(String message) {
    super(message);
  }
}
