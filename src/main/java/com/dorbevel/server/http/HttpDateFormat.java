package com.dorbevel.server.http;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates (RFC 1123, RFC 850 and asctime), and a clock cached to the second that the HTTP
 * server keeps fresh for the access log.
 */
public class HttpDateFormat {
  /**
   * The current time in milliseconds, rounded down to the second. Updated by currentTimeMillis().
   */
  public static volatile long currentTimeLong = System.currentTimeMillis() / 1000 * 1000;

  private static final SimpleDateFormat[] FORMATS = {
    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
    new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
    new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US) };

  private static long dateHeaderTime = -1;

  private static byte[] dateHeader;

  static {
    for (int i = 0; i < FORMATS.length; i++) {
      FORMATS[i].setTimeZone(TimeZone.getTimeZone("GMT"));
    }
  }

  public static long currentTimeMillis() {
    long now = System.currentTimeMillis();
    currentTimeLong = now / 1000 * 1000;
    return now;
  }

  /**
   * "Date: <RFC 1123 date>\r\n", rebuilt at most once a second.
   */
  public static synchronized byte[] getDateHeader() {
    long second = currentTimeMillis() / 1000 * 1000;

    if (second != dateHeaderTime) {
      dateHeader = ("Date: " + format(second) + "\r\n").getBytes();
      dateHeaderTime = second;
    }

    return dateHeader;
  }

  public static synchronized String format(long time) {
    return FORMATS[0].format(new Date(time));
  }

  /**
   * Parses len bytes from off in any of the three formats. Text after a valid date (such as the
   * "; length=" some clients append to If-Modified-Since) is ignored.
   */
  public static synchronized Date parse(byte[] data, int off, int len)
    throws ParseException {
    String value = new String(data, off, len, java.nio.charset.StandardCharsets.ISO_8859_1).trim();

    for (int i = 0; i < FORMATS.length; i++) {
      Date date = FORMATS[i].parse(value, new ParsePosition(0));

      if (date != null) {
        return date;
      }
    }

    throw new ParseException("Unparseable HTTP date: " + value, 0);
  }
}
