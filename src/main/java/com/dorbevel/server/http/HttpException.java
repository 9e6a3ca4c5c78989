package com.dorbevel.server.http;

/**
 * A request that cannot be served, with the HTTP status code to answer it with. Not an
 * IOException, so the request parser does not take it for a broken connection.
 */
public class HttpException extends Exception {
  private int statusCode;

  public HttpException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
