package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 404 for a resource that does not exist. Requests of an application with filters reach
 * it through the filter chain; otherwise sendNotFound is called directly.
 */
public class NotFoundServlet extends HttpServlet {
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    sendNotFound(request, response);
  }

  public static void sendNotFound(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
    response.sendError(HttpServletResponse.SC_NOT_FOUND,
      DorbevelHttpServletRequest.getResourceNotFoundMessage(request));
  }
}
