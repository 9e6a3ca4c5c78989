/*
 * Formats one access-log line per request into a shared byte buffer and writes the buffer to the
 * output stream in batches. Each entry is the client IPv4 address, a cached " - - [date] \""
 * block, the request line cut to fit, the status and the count of body bytes written, ending in a
 * newline. The date block is rebuilt by appendTime only when HttpDateFormat.currentTimeLong
 * changes, so requests within the same tick share it. log and flush are synchronized because both
 * move pos within the one buffer; entries stay in memory until pos passes 3800, autoFlush is set,
 * or flush is called.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class StandardRequestLogger implements RequestLogger
{
	/**
	 * Destination of batched entries; flush skips the write when it is null, but log does not
	 * check.
	 */
	OutputStream out;
	/**
	 * Pending log bytes; only the first pos bytes are meaningful.
	 */
	final byte [] buffer = new byte[6000];
	/**
	 * Index of the next free byte in buffer, carried between calls.
	 */
	int pos;


	private static final byte[] DEFAULT_STATUS_LINE = "\" 200 ".getBytes ();

	private static final byte[] NOT_MODIFIED_STATUS_LINE = "\" 304 ".getBytes ();

	// room kept after the request line for the status, the size and the newline
	private static final int ENTRY_TAIL_LENGTH = 32;


	private static final String [] MONTH_NAME = new String [] { 
		"Jan", "Feb", "Mar", "Apr",
		"May", "Jun", "Jul", "Aug",
		"Sep", "Oct", "Nov", "Dec" };

	/**
	 * When true, each entry is written as soon as it is formatted instead of waiting for the
	 * buffer to fill.
	 */
	private boolean autoFlush;

	public StandardRequestLogger (OutputStream out, boolean autoFlush)
	{
		this.autoFlush = autoFlush;
		this.out = out;
	}

    /**
     * Holds " - - [", then 26 bytes of time written by appendTime from index 6, then "] \"" at
     * indexes 32 to 34.
     */
    private byte [] dateArray = new byte [35];
    /**
     * Timestamp dateArray was last built for; it starts at zero, so the first call builds it.
     */
    private long currentTimeMillis;
    /**
     * Reused for every timestamp, so appendTime must not run concurrently; log calls it while
     * holding its lock.
     */
    private GregorianCalendar calendar = new GregorianCalendar ();
    private TimeZone timeZone = calendar.getTimeZone();


	/**
	 * Writes one entry to the log.
	 *
	 * @param request the servlet request to write.
	 * @param response the servlet response to write.
	 * @exception java.io.IOException if some error occurs in writing.
	 */
	public synchronized void log (DorbevelHttpServletRequest request, 
		DorbevelHttpServletResponse response)
		throws IOException
	{
		// Works on a local copy of pos that is stored back only at the end, so if a step throws,
		// the partly written entry is overwritten by the next one.
		byte [] buffer = this.buffer;

		int pos = this.pos;

		pos = appendIP (buffer, pos, request.socket.getInetAddress ());



		// Rebuild only when the shared clock value has moved on.
		if (currentTimeMillis != HttpDateFormat.currentTimeLong)
		{
			currentTimeMillis = HttpDateFormat.currentTimeLong;

			dateArray [0] = ' ';
			dateArray [1] = '-';
			dateArray [2] = ' ';
			dateArray [3] = '-';
			dateArray [4] = ' ';

			dateArray [5] = '[';
			appendTime (dateArray, 6, currentTimeMillis);

			dateArray [32] = ']';
			dateArray [33] = ' ';
			dateArray [34] = '"';
		}

		// Always 35 bytes, so the request line starts 35 bytes after the address.
		System.arraycopy (dateArray, 0, buffer, pos, 35);

		pos += 35;

		// Space left for the request line once ENTRY_TAIL_LENGTH bytes are kept for the closing
		// quote, status, size and newline; e.g. with pos 50 the room is 6000 - 50 - 32 = 5918
		// bytes.
		int room = buffer.length - pos - ENTRY_TAIL_LENGTH;



		// When both lengths match, the request line is copied up to its first CR or LF, at most
		// room bytes.
		if (request.headerLineLength == request.headerLineRealLength)
		{
			int y = 0;

			// this is not the real thing
			// malformed headers will be a problem
			for (y = 0 ; y < request.headerLineLength ; y++)
			{
				if (request.input [request.headerStartPos + y] != '\r'
					&& request.input [request.headerStartPos + y] != '\n')
					continue;

				break;
			}			

			if (y > room)
				y = room;

			System.arraycopy (request.input, request.headerStartPos, buffer, pos, y);

			pos += y;

			if (buffer [pos - 1] < 16)
				pos -= 2;
		}
		else
		{
			// Otherwise the first length - 9 bytes come from the start of the line, and the last
			// nine bytes are the nine ending at headerStartPos + headerLineLength, so those nine
			// bytes are kept even when the line is clamped to room.
			int length = request.headerLineRealLength;

			if (length > room)
				length = room;

			System.arraycopy (request.input, request.headerStartPos, 
				buffer, pos, length - 9);

			pos += length;

			System.arraycopy (request.input, 
				request.headerStartPos + request.headerLineLength - 9,
				buffer, pos - 9, 9);

			if (buffer [pos - 1] < 16)
				pos -= 2;
		}


		// Status 0 is logged as 200; 200 and 304 use preformatted byte constants, and any other
		// code is written in decimal between a closing quote and a space.
		if (response.status != 0 && response.status != 200)
		{
			if (response.status == 304) 
			{
				System.arraycopy (NOT_MODIFIED_STATUS_LINE, 0, 
					buffer, pos, NOT_MODIFIED_STATUS_LINE.length);

				pos += NOT_MODIFIED_STATUS_LINE.length;
			}
			else
			{
				buffer [pos ++] = '"';
				buffer [pos ++] = ' ';

				pos = ArrayUtils.writeInt (buffer, pos, response.status);

				buffer [pos ++] = ' ';
			}
		}
		else
		{
			System.arraycopy (DEFAULT_STATUS_LINE, 0, 
				buffer, pos, DEFAULT_STATUS_LINE.length);

			pos += DEFAULT_STATUS_LINE.length;
		}

		// The size field is the number of body bytes the response stream reports as written.
		pos = ArrayUtils.writeInt (buffer, pos, response.out.bytesWritten);

		buffer [pos ++] = '\n';

		// Writes the batch once pos passes 3800, leaving 2200 bytes for the next entry, or after
		// every entry when autoFlush is set.
		if (pos > 3800 || autoFlush)
		{
			out.write (buffer, 0, pos);

			pos = 0;
		}

		this.pos = pos;
	}

	public synchronized void flush ()
	{
		// pos is reset only after a successful write, so a failing write keeps the bytes for the
		// next attempt; a null out just clears them.
		if (pos > 0)
		{
			// write errors are ignored.
			try
			{
				if (out != null)
					out.write (buffer, 0, pos);

				pos = 0;
			}
			catch (IOException ignore) {}
		}
    }

	protected final int appendIP (byte[] buffer, int pos, InetAddress address)
	{
		byte[] ip = address.getAddress ();

		// The mask maps the signed byte to 0 to 255, so byte -64 becomes 192.
		int ipPart = (char) ip[0] & 0xff;

		if (ipPart >= 100) buffer[pos ++] = (byte) ((ipPart / 100) + '0');

		if (ipPart >= 10) buffer[pos ++] = (byte) (((ipPart / 10) % 10)
			+ '0');

		buffer[pos ++] = (byte) ((ipPart % 10) + '0');

		buffer[pos ++] = '.';

		ipPart = (char) ip[1] & 0xff;

		if (ipPart >= 100) buffer[pos ++] = (byte) ((ipPart / 100) + '0');

		if (ipPart >= 10) buffer[pos ++] = (byte) (((ipPart / 10) % 10)
			+ '0');

		buffer[pos ++] = (byte) ((ipPart % 10) + '0');

		buffer[pos ++] = '.';

		ipPart = (char) ip[2] & 0xff;

		if (ipPart >= 100) buffer[pos ++] = (byte) ((ipPart / 100) + '0');

		if (ipPart >= 10) buffer[pos ++] = (byte) (((ipPart / 10) % 10)
			+ '0');

		buffer[pos ++] = (byte) ((ipPart % 10) + '0');

		buffer[pos ++] = '.';

		ipPart = (char) ip[3] & 0xff;

		if (ipPart >= 100) buffer[pos ++] = (byte) ((ipPart / 100) + '0');

		if (ipPart >= 10) buffer[pos ++] = (byte) (((ipPart / 10) % 10)
			+ '0');

		buffer[pos ++] = (byte) ((ipPart % 10) + '0');

		return pos;
    }


    /**
     * Writes exactly 26 bytes in the form dd/Mon/yyyy:HH:mm:ss +hhmm in the calendar's default
     * time zone and returns the index after them.
     */
    protected final int appendTime  (byte[] dateArray, 
		int pos, long currentTime)
    {

	    calendar.setTime(new Date (currentTime));

	    // Day, hour, minute and second are always two zero-padded digits; the year is written as
	    // its last four digits.
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    dateArray[pos ++] = (byte) ((day / 10) + '0');
	    dateArray[pos ++] = (byte) ((day % 10) + '0');

	    dateArray[pos ++] = '/';

	    // month.
	    int month = calendar.get(Calendar.MONTH);    
	    dateArray[pos ++] = (byte) MONTH_NAME [month].charAt (0);
	    dateArray[pos ++] = (byte) MONTH_NAME [month].charAt (1);
	    dateArray[pos ++] = (byte) MONTH_NAME [month].charAt (2);

	    dateArray[pos ++] = '/';

	    // year.
	    int year = calendar.get(Calendar.YEAR);
	    dateArray[pos ++] = (byte) (((year / 1000) % 10) + '0');
	    dateArray[pos ++] = (byte) (((year / 100) % 10) + '0');
	    dateArray[pos ++] = (byte) (((year / 10) % 10) + '0');
	    dateArray[pos ++] = (byte) ((year % 10) + '0');

	    dateArray[pos ++] = ':';

	    // time.
	    int hour = calendar.get(Calendar.HOUR_OF_DAY);
	    dateArray[pos ++] = (byte) ((hour / 10) + '0');
	    dateArray[pos ++] = (byte) ((hour % 10) + '0');

	    dateArray[pos ++] = ':';

	    int minutes = calendar.get(Calendar.MINUTE);
	    dateArray[pos ++] = (byte) ((minutes / 10) + '0');
	    dateArray[pos ++] = (byte) ((minutes % 10) + '0');

	    dateArray[pos ++] = ':';

	    int seconds = calendar.get(Calendar.SECOND);
	    dateArray[pos ++] = (byte) ((seconds / 10) + '0');
	    dateArray[pos ++] = (byte) ((seconds % 10) + '0');

	    dateArray[pos ++] = ' ';

	    // gmt offset
	    int offset = timeZone.getOffset(currentTime);

	    if (offset >= 0)
	    {
		    dateArray[pos ++] = '+';
	    }
	    else
	    {
		offset = - offset;  // make it positive

		dateArray[pos ++] = '-';
	    }

	    // Offset hours then minutes; e.g. 19800000 ms gives 5 hours and 330 minutes, so "05", then
	    // 33 % 6 = 3 and 330 % 10 = 0, written "+0530".
	    dateArray[pos ++] = (byte) ((offset / 3600000 / 10) % 10 + '0');  // hh
	    dateArray[pos ++] = (byte) ((offset / 3600000) % 10  + '0');
	    dateArray[pos ++] = (byte) ((offset / 60000 / 10) % 6  + '0');  // mm
	    dateArray[pos ++] = (byte) ((offset / 60000) % 10 + '0');

	    return pos; 
    }


	public void setErrorLogger (Logger out)
	{
	}

}
