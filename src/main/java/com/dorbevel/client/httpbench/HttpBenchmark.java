/*
 * Times repeated HTTP requests for one URI and prints how many were made, how many bytes came back
 * and the rate. run first calls request() in a loop, sleeping a second after each SocketException,
 * until one request succeeds. It then counts requests and response bytes until the deadline
 * passes. Each request opens its own socket, sends an HTTP/1.0 GET and reads until the stream
 * ends.
 */
package com.dorbevel.client.httpbench;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Requests one URI over and over for a number of seconds and reports the rate. It waits until the
 * server accepts connections (with -bench the server is still starting when this begins).
 */
public class HttpBenchmark implements Runnable {
    private InetAddress address;
    private int port;
    private String uri;
    private int seconds;

    public HttpBenchmark(InetAddress address, int port, String uri, int seconds) {
        this.address = address;
        this.port = port;
        this.uri = uri;
        this.seconds = seconds;
    }

    public void run() {
        try {
            // Only SocketException is retried here; the first successful response is not counted.
            // Any other IOException leaves through the outer catch and ends the benchmark with a
            // message.
            while (true) {
                try {
                    request();
                    break;
                } catch (SocketException e) {
                    Thread.sleep(1000); // nothing listens yet
                }
            }

            long start = System.currentTimeMillis();
            // Multiplying by 1000L keeps the deadline in long arithmetic.
            long end = start + seconds * 1000L;
            int requests = 0;
            long bytes = 0;
            while (System.currentTimeMillis() < end) {
                bytes += request();
                requests++;
            }
            long time = System.currentTimeMillis() - start;
            // The rate is requests * 1000 / time, with time at least 1 ms so it never divides by
            // zero; for example, 500 requests in 2000 ms print 250 requests/second.
            System.out.println("Benchmark of " + uri + ": " + requests + " requests (" + bytes + " bytes) in " + time + " ms, " +
                               (requests * 1000L / Math.max(time, 1)) + " requests/second");
        } catch (IOException e) {
            System.err.println("Benchmark of " + uri + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
        }
    }

    /**
     * Makes one HTTP/1.0 request and reads the whole response; returns its length.
     */
    protected long request() throws IOException {
        Socket socket = new Socket(address, port);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + uri + " HTTP/1.0\r\nHost: " + address.getHostName() + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();

            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            long length = 0;
            // An HTTP/1.0 request without keep-alive is answered by closing the connection, so
            // reading until read stops returning bytes collects the whole response.
            for (int read; (read = in.read(buffer)) > 0;)
                length += read;
            if (length == 0)
                throw new IOException("empty response");
            return length;
        } finally {
            socket.close();
        }
    }
}
