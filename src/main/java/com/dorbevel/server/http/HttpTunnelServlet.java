package com.dorbevel.server.http;

import com.dorbevel.net.NetworkConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server end of the direct HTTP tunnel (com.dorbevel.net.http.HttpTunnelConnection): answers the
 * request with a bare "200" reply and hands the HTTP connection on as a raw byte stream to connect,
 * which runs on this thread until the tunnelled session ends; the HTTP handler then closes the
 * connection (the reply is not keep-alive).
 */
public abstract class HttpTunnelServlet extends HttpServlet
{
    private static final byte[] REPLY =
        "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes();

    protected abstract void connect(NetworkConnection connection) throws IOException;

    public void service(HttpServletRequest genericRequest, HttpServletResponse genericResponse) throws IOException
    {
        DorbevelHttpServletRequest request = (DorbevelHttpServletRequest) genericRequest;
        DorbevelHttpServletResponse response = (DorbevelHttpServletResponse) genericResponse;

        final Socket socket = request.socket;
        InputStream rawIn = request.in;
        // bytes read past the headers belong to the tunnelled stream
        if (request.inputStartPos < request.inputEndPos)
        {
            rawIn = new SequenceInputStream(new ByteArrayInputStream(request.input, request.inputStartPos,
                request.inputEndPos - request.inputStartPos), rawIn);
            request.inputStartPos = request.inputEndPos;
        }
        final InputStream in = rawIn;
        final OutputStream out = response.getBasicOut();

        response.committed = true;
        out.write(REPLY);
        out.flush();
        socket.setSoTimeout(0);

        connect(new NetworkConnection()
        {
            public InputStream getInputStream() { return in; }
            public OutputStream getOutputStream() { return out; }
            public InetAddress getInetAddress() { return socket.getInetAddress(); }
            public int getPort() { return socket.getPort(); }
            public void setTimeout(int timeout) throws IOException { socket.setSoTimeout(timeout); }
            public void close() throws IOException { socket.close(); }
            public String getTypeDescription() { return "http tunnel"; }
            public String toString() { return "http tunnel " + socket.getInetAddress().getHostAddress() + ':' + socket.getPort(); }
        });
    }
}
