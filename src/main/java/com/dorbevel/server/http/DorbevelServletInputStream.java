/*
 * Reads a request body for servlets, first from bytes already held in the request's input array
 * between inputStartPos and inputEndPos, then from the underlying stream. bytesRead counts body
 * bytes delivered from all sources against contentLength, where a negative contentLength means the
 * length is unknown and the body runs to the end of the stream. Single-byte reads fill a private
 * 4096-byte buffer, and the array read and skip drain that buffer before going to the stream.
 * empty discards the rest of the body, and stream failures are rethrown as HttpIOException.
 */
package com.dorbevel.server.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

class DorbevelServletInputStream
    extends ServletInputStream
{
    private DorbevelHttpServletRequest request;
    private InputStream in;
    /**
     * Body bytes consumed so far, across the request array, the buffer and the stream.
     */
    int bytesRead;
    /**
     * Declared body length; negative when unknown.
     */
    int contentLength;
    private byte[] buffer;
    /**
     * Next unread index and filled length of buffer; in the unknown-length case a negative
     * bufferLength records that the stream has ended.
     */
    private int bufferPos;
    private int bufferLength;

    public
    DorbevelServletInputStream (DorbevelHttpServletRequest request, InputStream in, int contentLength)
    {
	this.request = request;
	this.in = in;
	this.contentLength = contentLength;
    }


    public
    int read()
        throws HttpIOException
    {
	// Once a known length is reached, -1 is returned without touching the stream.
	if ((bytesRead >= contentLength) && (contentLength >= 0))
	    return -1;
        else
        {
          if ((request.inputStartPos < request.inputEndPos))
          {
            bytesRead++;
            return request.input [request.inputStartPos++] & 0xFF;
          }
          else
          {
            if ( buffer == null )
              buffer = new byte [4096];

            // Refills only when the buffer is used up; bufferPos is reset before each refill.
            while ( bufferPos >= bufferLength ) // not yet read
            {
              bufferPos = 0;

              if ( contentLength < 0 )
              {
                // A negative bufferLength left by an earlier call marks the end of the stream, so
                // -1 is returned again without another read.
                if ( bufferLength < 0 ) // end of stream
                  return -1;

                bufferLength = 0;

	        while (bufferLength == 0)
	        {
                  try
                  {
                    bufferLength = in.read(buffer, 0, buffer.length);
                    if (bufferLength < 0)
                      return -1;
                  }
                  catch (IOException e)
                  {
                    throw new HttpIOException(e.getMessage());
                  }
	        }
              }
              else {
  	        // Reads no further than the declared body: with contentLength 10000 and bytesRead
  	        // 8192, lengthLeft is 1808, so at most 1808 bytes are requested instead of 4096.
  	        int lengthLeft = contentLength - bytesRead;
            
                try
                {
                  do
                  {
                    bufferLength = in.read (buffer, 0,
                                            (buffer.length > lengthLeft) ? lengthLeft : buffer.length);
	    	  }
    	          while (bufferLength == 0);
                }
                catch (IOException e)
                {
                  throw new HttpIOException (e.getMessage());
                }

	        // The stream ending before contentLength is an error; bufferLength is reset first so
	        // the stored state is not negative.
	        if (bufferLength < 0) {
                  bufferLength = 0;
	          throw new HttpIOException("Premature end of stream reached");
	        }
              }
            }

            bytesRead++;

            return buffer[bufferPos++]&0xFF;
          }
      }
    }


    public
    int read (byte[] buffer, int offset, int length)
        throws HttpIOException
    {
        if (offset < 0 || length < 0 || (offset + length) > buffer.length)
        {
          if (offset < 0) throw new IndexOutOfBoundsException ("The supplied offset was below zero ("+offset+")");
          else if (length < 0) throw new IndexOutOfBoundsException ("The supplied length was below zero ("+length+")");
          else throw new IndexOutOfBoundsException
		("The supplied offset + length did not fit into the supplied byte[] (offset + length = "+
                 offset+" + "+length+" = "+(offset+length)+" vs byte[].length = "+buffer.length+")");
        }

	if ((bytesRead >= contentLength) && (contentLength >= 0))
	    return -1;

	int bytesToRead;
	// Clamps to the rest of a known body: contentLength 100, bytesRead 90 and length 50 give 10.
	// With unknown length the full length is requested.
	if ((bytesRead + length) >= contentLength) {
	    if (contentLength >= 0)
		bytesToRead = contentLength - bytesRead;
	    else if (bytesRead < 0)
		return -1;
	    else
		bytesToRead = length;
	}
	else
	    bytesToRead = length;

	int bytesActuallyRead = 0;

	// A call takes bytes from one source only, so it may return fewer than asked when the request
	// array or the buffer holds less.
	if (request.inputStartPos < request.inputEndPos)
	{
	    if (bytesToRead <= (request.inputEndPos - request.inputStartPos))
	    {
		bytesRead += bytesToRead;
		System.arraycopy(request.input, request.inputStartPos, buffer, offset, bytesToRead);
		request.inputStartPos += bytesToRead;
		return bytesToRead;
	    }
	    else
	    {
		bytesRead += request.inputEndPos - request.inputStartPos;
		System.arraycopy(request.input, request.inputStartPos, buffer, offset, request.inputEndPos - request.inputStartPos);
		bytesToRead -= bytesActuallyRead = request.inputEndPos - request.inputStartPos;
		bytesActuallyRead = request.inputEndPos - request.inputStartPos;
		request.inputStartPos = request.inputEndPos;
		return bytesActuallyRead;
	    }
	}
	else if (this.buffer != null && bufferPos < bufferLength)
	{
	    if (bytesToRead <= (bufferLength - bufferPos))
	    {
		bytesRead += bytesToRead;
		System.arraycopy(this.buffer, bufferPos, buffer, offset, bytesToRead);
		bufferPos += bytesToRead;
		return bytesActuallyRead + bytesToRead;
	    }
	    else
	    {
		System.arraycopy(this.buffer, bufferPos, buffer, offset, bufferLength - bufferPos);
		bytesActuallyRead += (bufferLength - bufferPos);
		bytesRead += (bufferLength - bufferPos);
		bytesToRead -= (bufferLength - bufferPos);
		bufferPos = bufferLength;
		return bytesActuallyRead;
	    }
	}

	try
        {
	    // Reads from the stream straight into the caller's array.
	    int inRead = in.read(buffer, offset + bytesActuallyRead, bytesToRead);
	    // At stream end a known length is an error; with unknown length -1 is returned only when
	    // bufferLength is 0 and nothing was copied.
	    if (inRead < 0) {
		bytesRead = contentLength;
		if (contentLength >= 0)
		    throw new HttpIOException("Premature end of stream reached");
		if (contentLength < 0 && bufferLength == 0 && bytesActuallyRead == 0)
		    return -1;
	    }
	    else
		bytesActuallyRead += inRead;
	    bytesRead += bytesActuallyRead;
	    return bytesActuallyRead;
	}
        catch (IOException e)
        {
	    throw new HttpIOException(e.getMessage());
	}
    }


    public
    void empty()
        throws HttpIOException
    {
	// With a known length, skips until the body is used up; a total of ten skips that return 0 is
	// treated as a premature end.
	if ( contentLength >= 0 )
        {
	    int attempts = 0;
	    long skipped = 0;

	    while (bytesRead < contentLength)
            {
	        skipped = skip (contentLength - bytesRead);
	        if (skipped < 0)
	          throw new HttpIOException ("premature POST end");
		else if (skipped == 0) {
		  attempts++;
		  if (attempts == 10)
	            throw new HttpIOException ("premature POST end");
		}
            }

	    return;
        }

        // Unknown length: read until the end of the stream
        if ( buffer == null )
          buffer = new byte [4096];

        try
        {
	  while ( in.read(buffer) >= 0); // just flush the data
        }
        catch (IOException e)
        {
	    throw new HttpIOException (e.getMessage ());
        }
    }


    /**
     * Repeats reads until length reaches 0 or the stream ends, so it returns fewer than length
     * bytes only at stream end.
     */
    private
    int reliableSocketRead (byte[] buffer, int offset, int length)
        throws HttpIOException
    {
        int bytesReadHere = 0;
        int curRead;

        try
	{
	    while( ( curRead = in.read(buffer, offset, length) ) >= 0 && length > 0)
	    {
		bytesReadHere += curRead;
		offset += curRead;
		length -= curRead;
	    }

	    return bytesReadHere;
	}
        catch (IOException e)
        {
	    throw new HttpIOException (e.getMessage());
	}
    }

    public
    long skip (long n)
        throws HttpIOException
    {
	// With a known length, n is cut to what remains: contentLength 100, bytesRead 40 and n 500
	// give 60. With unknown length, data still in the buffer is skipped first and the rest is
	// skipped on the stream.
	if (n > (contentLength - bytesRead))
        {
	    if (contentLength < 0) // Unknown length with data still in the buffer
            {
		if (this.bufferPos < this.bufferLength)
                {
		    if (n > (bufferLength-bufferPos)) {
			int wasInBuffer = bufferLength - bufferPos;
			n -= (bufferLength - this.bufferPos);
			this.bufferPos = bufferLength;

			try
                        {
			    return wasInBuffer + in.skip(n);
			}
                        catch (IOException e)
                        {
		  	    throw new HttpIOException (e.getMessage ());
			}
		    }
		    else // All the rest is in the buffer
                    {
			this.bufferPos += n;
			return n;
		    }
		}
	    }
	    else
            {
		n = contentLength - bytesRead;
	    }
	}

        int bytesSkipped = 0;

        // Skips from the request array first, then the buffer, then the stream, stopping as soon
        // as n is covered.
        if (request.inputStartPos < request.inputEndPos)
        {
          int diff = request.inputEndPos - request.inputStartPos;

          if (diff >= n) {
            request.inputStartPos += n;
            bytesRead += n;
            return n;
          }
          else
          {
	    bytesSkipped = diff;
            bytesRead += diff;
            n -= diff;
            request.inputStartPos = request.inputEndPos;
          }
        }

	if (bufferPos < bufferLength)
        {
	    int bufferLeft = bufferLength - bufferPos;

	    if (bufferLeft >= n ) // All data is in the buffer
            {
		this.bufferPos += n;
		bytesRead += n; // bytesRead counts the buffer and in
		return bytesSkipped + n;
	    }
            else
            {
	        bufferPos += bufferLeft;
		bytesSkipped += bufferLeft;
		bytesRead += bufferLeft;
		n -= bufferLeft;
	    }
        }

	try
        {
            if (n > 0)
            {
		int bytes = (int) in.skip(n);

		// A stream skip of 0 or less adds nothing to the count.
		if (bytes > 0)
                {
		    bytesSkipped += bytes;
		    bytesRead += bytes; // bytesRead counts the buffer and in
		}
	    }
	    return bytesSkipped;
	}
        catch (IOException e)
        {
	    throw new HttpIOException (e.getMessage());
	}
    }
}
