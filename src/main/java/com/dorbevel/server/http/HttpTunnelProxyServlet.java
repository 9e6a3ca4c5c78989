/*
 * Runs the server end of the polled HTTP tunnel: each POST body holds an 8-byte session id, a
 * 1-byte operation and a payload, and each reply holds an 8-byte id followed by the session's
 * pending output. OPEN registers a new Session in the shared map and passes it to connect as a
 * NetworkConnection. Later requests look it up by id, append their payload to its input stream,
 * and either close it or drain its output through take. The map has its own lock, each Session
 * uses its own monitor, and idle sessions are purged whenever a new one opens.
 */
package com.dorbevel.server.http;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.http.HttpTunnelProxyConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server end of the proxy-safe HTTP tunnel (see com.dorbevel.net.http.HttpTunnelProxyConnection for
 * the message format). Each session is a NetworkConnection handed to connect when it is opened;
 * SEND requests feed its input, POLL requests collect its output.
 */
public abstract class HttpTunnelProxyServlet extends HttpServlet
{
    /**
     * A session nobody has polled or sent to for this long is taken as abandoned.
     */
    private static final long ABANDONED_TIME = 4 * HttpTunnelProxyConnection.POLL_TIME;

    /**
     * Keys are Long ids. HashMap is not thread-safe and requests arrive concurrently, so every
     * access holds the map's lock.
     */
    private final Map sessions = new HashMap();
    private final SecureRandom random = new SecureRandom();

    protected abstract void connect(NetworkConnection connection) throws IOException;

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        int length = request.getContentLength();
        // Nine bytes is the smallest valid body: an 8-byte id plus a 1-byte operation. The payload
        // is length - 9 bytes, so a 20-byte body carries 11.
        if (length < 9)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        DataInputStream in = new DataInputStream(request.getInputStream());
        long id = in.readLong();
        int operation = in.readByte();
        byte[] data = new byte[length - 9];
        in.readFully(data);

        Session session;
        byte[] reply = new byte[0];
        if (operation == HttpTunnelProxyConnection.OPEN)
        {
            session = open(InetAddress.getByName(request.getRemoteAddr()));
            // On OPEN the id sent by the client is ignored and replaced by the new session's id,
            // which the reply returns.
            id = session.id;
            try
            {
                connect(session);
            }
            catch (IOException e)
            {
                // A session whose connect failed is taken out of the map right away instead of
                // waiting for the purge, then the error propagates.
                remove(session);
                throw e;
            }
        }
        else
        {
            synchronized (sessions)
            {
                session = (Session) sessions.get(Long.valueOf(id));
            }
            // A -1 in the reply tells the client its session is unknown, whether it was closed and
            // drained or purged as abandoned.
            if (session == null)
                id = -1;
            else
            {
                // Every request after OPEN refreshes lastAccess through receive, even with an
                // empty payload, so regular polling keeps the session from being purged.
                session.receive(data);
                if (operation == HttpTunnelProxyConnection.CLOSE)
                    session.close();
                else if (operation == HttpTunnelProxyConnection.POLL && (reply = session.take()) == null)
                {
                    // A null from take means the session is closed and all its output has been
                    // delivered, so it leaves the map and the client gets -1.
                    remove(session);
                    id = -1;
                    reply = new byte[0];
                }
            }
        }

        response.setContentType("application/octet-stream");
        // The content length must match what follows: the 8-byte id plus the reply bytes.
        response.setContentLength(8 + reply.length);
        DataOutputStream out = new DataOutputStream(response.getOutputStream());
        out.writeLong(id);
        out.write(reply);
        out.flush();
    }

    private Session open(InetAddress address)
    {
        synchronized (sessions)
        {
            long now = System.currentTimeMillis();
            // Sessions unused for longer than ABANDONED_TIME are closed, which wakes any reader
            // blocked on them, and removed.
            for (Iterator i = sessions.values().iterator(); i.hasNext(); )
            {
                Session session = (Session) i.next();
                if (now - session.lastAccess > ABANDONED_TIME)
                {
                    session.close();
                    i.remove();
                }
            }
            long id;
            // Ids are drawn until one is neither 0, -1 (the "unknown session" reply) nor already
            // in use.
            do
                id = random.nextLong();
            while (id == 0 || id == -1 || sessions.containsKey(Long.valueOf(id)));
            Session session = new Session(id, address);
            sessions.put(Long.valueOf(id), session);
            return session;
        }
    }

    private void remove(Session session)
    {
        synchronized (sessions)
        {
            sessions.remove(Long.valueOf(session.id));
        }
    }

    private static class Session implements NetworkConnection
    {
        final long id;
        final InetAddress address;
        /**
         * Volatile because open reads it while holding only the map's lock, not the session's
         * monitor.
         */
        volatile long lastAccess = System.currentTimeMillis();
        private byte[] received = new byte[0];
        private int receivedPos;
        private final ByteArrayOutputStream toSend = new ByteArrayOutputStream();
        private boolean closed;
        private int timeout;

        private final InputStream in = new InputStream()
        {
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                // Masking keeps a 0xFF byte as 255 so it is not confused with the -1 end-of-stream
                // value.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                synchronized (Session.this)
                {
                    long start = System.currentTimeMillis();
                    // Unread bytes are returned even after close; -1 comes only once the buffer is
                    // empty and the session is closed or abandoned.
                    while (receivedPos == received.length)
                    {
                        long now = System.currentTimeMillis();
                        if (closed || now - lastAccess > ABANDONED_TIME)
                            return -1;
                        // The read timeout is measured from the start of this call and is checked
                        // each time the wait ends.
                        if (timeout > 0 && now - start >= timeout)
                            throw new SocketTimeoutException("Read timed out");
                        try
                        {
                            // receive and close call notifyAll and end this wait early; the
                            // POLL_TIME bound ensures abandonment and the timeout are rechecked
                            // even if no notify comes.
                            Session.this.wait(HttpTunnelProxyConnection.POLL_TIME);
                        }
                        catch (InterruptedException e)
                        {
                            throw new InterruptedIOException();
                        }
                    }
                    int n = Math.min(len, received.length - receivedPos);
                    System.arraycopy(received, receivedPos, b, off, n);
                    receivedPos += n;
                    return n;
                }
            }

            public int available()
            {
                synchronized (Session.this)
                {
                    return received.length - receivedPos;
                }
            }
        };

        private final OutputStream out = new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                synchronized (Session.this)
                {
                    // Writes after close fail, so take can report "closed and drained" without
                    // later output getting lost.
                    if (closed)
                        throw new IOException("HTTP tunnel closed");
                    toSend.write(b, off, len);
                    // Wakes a POLL blocked in take so the new output goes out in its reply.
                    Session.this.notifyAll();
                }
            }
        };

        Session(long id, InetAddress address)
        {
            this.id = id;
            this.address = address;
        }

        synchronized void receive(byte[] data)
        {
            lastAccess = System.currentTimeMillis();
            if (data.length == 0)
                return;
            // Only the unread tail is kept: with 10 bytes received, receivedPos 7 and 5 new bytes,
            // the new array holds 3 + 5 = 8 bytes and the position restarts at 0.
            byte[] all = new byte[received.length - receivedPos + data.length];
            System.arraycopy(received, receivedPos, all, 0, received.length - receivedPos);
            System.arraycopy(data, 0, all, received.length - receivedPos, data.length);
            received = all;
            receivedPos = 0;
            notifyAll();
        }

        /**
         * Waits up to POLL_TIME for output; null when the session has ended and all output is taken.
         */
        synchronized byte[] take() throws IOException
        {
            long end = System.currentTimeMillis() + HttpTunnelProxyConnection.POLL_TIME;
            long left;
            // left is computed in the condition and must be positive, because wait(0) would block
            // with no time limit.
            while (toSend.size() == 0 && !closed && (left = end - System.currentTimeMillis()) > 0)
            {
                try
                {
                    wait(left);
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException();
                }
            }
            // When the POLL_TIME wait runs out with no output, an empty array is returned rather
            // than null, so the session stays open.
            if (toSend.size() == 0 && closed)
                return null;
            byte[] data = toSend.toByteArray();
            toSend.reset();
            return data;
        }

        public InputStream getInputStream() { return in; }

        public OutputStream getOutputStream() { return out; }

        public InetAddress getInetAddress() { return address; }

        /**
         * The requests of a session may come over different client ports: none is known.
         */
        public int getPort() { return -1; }

        public synchronized void setTimeout(int timeout)
        {
            this.timeout = timeout;
        }

        public synchronized void close()
        {
            closed = true;
            // Wakes both a reader blocked in the input stream and a POLL waiting in take, so each
            // sees the closed state.
            notifyAll();
        }

        public String getTypeDescription() { return "http tunnel (proxy)"; }

        public String toString()
        {
            return "http tunnel (proxy) " + address.getHostAddress();
        }
    }
}
