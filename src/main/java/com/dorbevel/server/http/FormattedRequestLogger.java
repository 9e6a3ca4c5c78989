/*
 * Writes one access-log line per request. The constructor parses the format once into literal and
 * variable parts and opens the file. log checks whether the time period has changed and, if so,
 * reopens under a new name before building the line. getValue supplies each variable's text. log
 * and flush share the open stream and the date formats under the object's lock.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An access log with a configurable line format and optional splitting into one file per hour,
 * day, week or month. The format holds the variables $ip, $host, $user, $time, $request, $method,
 * $path, $protocol, $status, $size, $referer, $agent and $mime; other text is copied as is.
 * With a split the file name is the path, "-", the period (for example 2024-01-31 for a day) and
 * the suffix.
 */
public class FormattedRequestLogger implements RequestLogger {
  public static final String DEFAULT_FORMAT = "$ip - - [$time] '$request' $status $size";

  /**
   * getValue switches on the index in this array, so 0 is ip and the default case, 12, is mime.
   */
  private static final String[] VARIABLES = {
    "ip", "host", "user", "time", "request", "method", "path", "protocol", "status", "size",
    "referer", "agent", "mime" };

  /**
   * Indexed by the split argument: 1 hour, 2 day, 3 week of the week-year, 4 month; any other
   * value leaves splitFormat null and writes a single file.
   */
  private static final String[] SPLIT_PATTERNS = {
    null, "yyyy-MM-dd-HH", "yyyy-MM-dd", "YYYY-'w'ww", "yyyy-MM" };

  private String path;

  private String suffix;

  private boolean autoFlush;

  /**
   * The format split into literal strings (String) and variable indexes (Integer).
   */
  private Object[] parts;

  private SimpleDateFormat splitFormat;

  private SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);

  /**
   * Null when not splitting; log compares the current period with it to decide on reopening.
   */
  private String currentPeriod;

  private OutputStream out;

  private Logger errorLogger;

  public FormattedRequestLogger(String path, int split, String format, boolean autoFlush,
    String suffix) throws IOException {
    this.path = path;
    this.suffix = suffix;
    this.autoFlush = autoFlush;
    this.parts = parseFormat(format == null ? DEFAULT_FORMAT : format);

    if ((split > 0) && (split < SPLIT_PATTERNS.length)) {
      splitFormat = new SimpleDateFormat(SPLIT_PATTERNS[split], Locale.US);
    }

    open(HttpDateFormat.currentTimeMillis());
  }

  /**
   * For example "$ip [$time]" becomes [0, " [", 3, "]"]; a "$" not followed by a known name, as in
   * "$x", stays literal.
   */
  private static Object[] parseFormat(String format) {
    java.util.List parts = new java.util.ArrayList();
    StringBuffer literal = new StringBuffer();
    int i = 0;

    while (i < format.length()) {
      char c = format.charAt(i);
      int variable = -1;

      if (c == '$') {
        for (int v = 0; v < VARIABLES.length; v++) {
          // Among the names that match after the "$" the longest wins, and text after it stays
          // literal, so "$ipv4" gives ip and then "v4".
          if (format.startsWith(VARIABLES[v], i + 1)
              && ((variable < 0) || (VARIABLES[v].length() > VARIABLES[variable].length()))) {
            variable = v;
          }
        }
      }

      if (variable < 0) {
        literal.append(c);
        i++;
      } else {
        if (literal.length() > 0) {
          parts.add(literal.toString());
          literal.setLength(0);
        }

        parts.add(Integer.valueOf(variable));
        i += VARIABLES[variable].length() + 1;
      }
    }

    if (literal.length() > 0) {
      parts.add(literal.toString());
    }

    return parts.toArray();
  }

  private void open(long time) throws IOException {
    String name = path;
    String period = null;

    if (splitFormat != null) {
      period = splitFormat.format(new Date(time));
      name = path + "-" + period;
    }

    if (suffix != null) {
      name += suffix;
    }

    OutputStream old = out;
    // The new file is opened in append mode before the old one is closed; if opening throws, out
    // and currentPeriod keep their old values and the next log call tries again.
    out = new FileOutputStream(name, true);
    currentPeriod = period;

    if (old != null) {
      old.close();
    }
  }

  /**
   * Synchronized because the shared SimpleDateFormat instances and the stream must not be used by
   * two threads at once.
   */
  public synchronized void log(DorbevelHttpServletRequest request,
    DorbevelHttpServletResponse response) throws IOException {
    long now = HttpDateFormat.currentTimeMillis();

    if ((splitFormat != null) && !splitFormat.format(new Date(now)).equals(currentPeriod)) {
      try {
        open(now);
      } catch (IOException e) {
        if (errorLogger != null) {
          errorLogger.log(new LogEvent("Could not open access log " + path, e));
        }

        throw e;
      }
    }

    StringBuffer line = new StringBuffer(128);

    for (int i = 0; i < parts.length; i++) {
      if (parts[i] instanceof String) {
        line.append((String) parts[i]);
      } else {
        String value = getValue(((Integer) parts[i]).intValue(), request, response, now);
        // A variable with no value is written as "-".
        line.append(value == null ? "-" : value);
      }
    }

    line.append('\n');
    // ISO-8859-1 turns each character into exactly one byte.
    out.write(line.toString().getBytes("ISO-8859-1"));

    if (autoFlush) {
      out.flush();
    }
  }

  private String getValue(int variable, DorbevelHttpServletRequest request,
    DorbevelHttpServletResponse response, long now) {
    switch (variable) {
    case 0:
      return request.socket.getInetAddress().getHostAddress();

    case 1:
      return request.socket.getInetAddress().getHostName();

    case 2:
      // The anonymous user is matched by identity and, like no user, is logged as "-".
      if ((request.remoteUser == null)
          || (request.remoteUser == request.site.server.getApplicationServer().getAnonymousUser())) {
        return null;
      }

      return request.remoteUser.getName();

    case 3:
      return timeFormat.format(new Date(now));

    case 4:
      return request.getMethod() + " " + getPath(request) + " " + request.getProtocol();

    case 5:
      return request.getMethod();

    case 6:
      return getPath(request);

    case 7:
      return request.getProtocol();

    case 8:
      // Status 0 means none was set, which is logged as 200.
      return String.valueOf((response.status == 0) ? 200 : response.status);

    case 9:
      // Counts only body bytes handed to the response stream, not the status line or headers.
      return String.valueOf(response.out.bytesWritten);

    case 10:
      return request.getHeader("referer");

    case 11:
      return request.getHeader("user-agent");

    default:
      return response.contentType;
    }
  }

  private static String getPath(DorbevelHttpServletRequest request) {
    String query = request.getQueryString();

    return (query == null) ? request.getRequestURI() : (request.getRequestURI() + "?" + query);
  }

  /**
   * Flush errors are only reported to the error logger, never thrown.
   */
  public synchronized void flush() {
    try {
      if (out != null) {
        out.flush();
      }
    } catch (IOException e) {
      if (errorLogger != null) {
        errorLogger.log(new LogEvent("Error writing access log " + path, e));
      }
    }
  }

  public void setErrorLogger(Logger logger) {
    errorLogger = logger;
  }
}
