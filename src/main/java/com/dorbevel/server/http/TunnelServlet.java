/*
 * Forwards each request to a fixed host and port read from the targetRoot init parameter and
 * copies the raw reply back. service opens a new socket per request, writes the request line and
 * headers with an added Connection: Close line, marks the response committed, and pipes every byte
 * the target sends, status line and headers included, to the client.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TunnelServlet extends HttpServlet
{
    private static final byte [] closeString = 
        "Connection: Close\r\n".getBytes ();

    private String host;
    private int port;
    private String root;

    public void init ()
    {
        try
        {
            // A malformed targetRoot is only logged, and host and port keep their defaults.
            URL url = new URL (getInitParameter ("targetRoot"));
            host = url.getHost();
            port = url.getPort();
            if (port == -1)
                port = 80;
            root = url.getFile();
        }
        catch (MalformedURLException e)
        {
            log ("TunnelServlet: targetRoot property not pointing to a valid URL", e);
        }
    }

    public void service (HttpServletRequest genericRequest, 
        HttpServletResponse genericResponse) throws IOException
    {
        DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) genericRequest;
        DorbevelHttpServletResponse response = (DorbevelHttpServletResponse) genericResponse;

        // The socket is closed in the finally block even when writing or piping fails.
        Socket s = new Socket (InetAddress.getByName (host), port);
        try
        {

        OutputStream sout = s.getOutputStream ();

        BufferedOutputStream bout = new BufferedOutputStream (sout);

        // write the request headers plus a Connection: Close line.
        writeOut (request, bout);

        bout.flush ();
        sout.flush ();

        // The piped bytes carry the target's own status line and headers, so the response is
        // marked committed before they are sent.
        response.committed = true;

        IOUtils.pipe (s.getInputStream (), response.getBasicOut ());

        response.getBasicOut().flush ();

        s.getInputStream ().close ();

        sout.close (); // flushes anyway.
        }
        finally
        {
            s.close ();
        }
    }


    private final void writeOut (DorbevelHttpServletRequest request, OutputStream bout)
        throws IOException
    {
        // Running past the end of input ends the header copy silently, without the Connection:
        // Close and closing blank line.
        try
        {
            // The request line is written with its real length plus CRLF; header records are then
            // read starting at index headerLineLength.
            bout.write (request.input, request.headerStartPos, request.headerLineRealLength);

            bout.write (13);
            bout.write (10);


            int lineStart = request.headerLineLength;
            int pos = lineStart + 2;
            byte [] input = request.input;

            // each header line is preceded by a two byte little-endian length
            while (true)
            {
                // The length counts its own two bytes, e.g. prefix bytes 12 and 0 mean 12 bytes in
                // all and 10 bytes of header text.
                int lineLength = ((char) input [lineStart] & 0xff)
                    + input [lineStart + 1] * 256;

                // A zero length ends the list; the added Connection: Close line and the blank line
                // that ends the headers are written.
                if (lineLength == 0) // end reached
                {
                    bout.write (closeString);

                    bout.write (13);
                    bout.write (10);

                    return;
                }

                bout.write (input, pos, lineLength - 2);

                bout.write (13);
                bout.write (10);

                lineStart += lineLength;
                pos = lineStart + 2;
            }
        }
        catch (ArrayIndexOutOfBoundsException ignored)
        {
            // malformed header data: stop writing
        }
    }



}
