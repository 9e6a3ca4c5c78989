/*
 * Serves a line-oriented text protocol over TCP that lets a client look up remote objects by JNDI
 * name and call their methods by reflection. The constructor hands the server to the thread pool,
 * whose run loop accepts connections and starts one handleSession per socket on the pool. Each
 * session keeps its own table from numeric ids to objects it has looked up or received, so ids
 * mean something only on the connection that issued them. Each handled request is answered with
 * one newline-terminated reply, empty when it failed; destroy closes the listening socket to stop
 * accepting.
 */
package com.dorbevel.server.sep.demo;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ThreadPool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class RPCServer implements Runnable {

    /**
     * Request type codes, sent by the client as the first line of each request.
     */
    public static final int REQUEST_TYPE_LOOKUP = 0;        // the client wants to call a JNDI lookup
    public static final int REQUEST_TYPE_INVOCATION = 1;    // the client wants to invoke a method on a remote object

    /**
     * Return codes, written as the first characters of an invocation reply with the value
     * following directly and no separator.
     */
    public static final int RETURN_TYPE_STRING = 0;         // the method returns a String (followed by the result)
    public static final int RETURN_TYPE_VOID = 1;           // the method returns nothing
    public static final int RETURN_TYPE_REMOTE = 2;         // the method returns a remote object (followed by the remote object ID)

    private RPCServerConfig config;
    private AttributeContainer application;
    private ApplicationServer server;
    private Context context;
    private ThreadPool threadPool;
    private ServerSocket serverSocket;

    /**
     * Launches itself on the pool before returning, so run may not have bound the port yet when
     * the startup message prints. The server argument must be an ApplicationServer or the cast
     * throws ClassCastException.
     */
    public RPCServer(RPCServerConfig config, final AttributeContainer server, ThreadPool threadPool)
    {
        this.config = config;
        this.threadPool = threadPool;
        this.server = (ApplicationServer)server;
        context = this.server.getDefaultApplication().getContext();
        threadPool.launch(this);

        System.out.println("RPC server started, listening to port " + config.getPort());
    }

    public void run()
    {
        try
        {
            // One listening socket serves for the server's lifetime; each accepted connection goes
            // to the pool, so the loop returns straight to accept.
            serverSocket = new ServerSocket(config.getPort());
            while (true)
            {
                final Socket socket = serverSocket.accept();
                threadPool.launch(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            handleSession(socket);
                        }
                        catch (IOException e)
                        {
                            // An I/O error ends only this session; the listener keeps running.
                            System.out.println("RPC session ended: " + e);
                        }
                    }
                });
            }
        }
        catch (IOException e)
        {
            // Any I/O failure on the listening socket, including the one caused by destroy closing
            // it, ends the accept loop.
            e.printStackTrace();
        }
    }

    private void handleSession(Socket socket) throws IOException
    {
        System.out.println("RPCServer.handleSession");

        /** A map containing a mapping of remote object IDS to their associated objects (the "State"). */
        Map objectIDToObjectMap = new HashMap();
        // One counter serves both lookups and Remote results, so ids follow the order objects
        // enter the map, e.g. a lookup gets "0" and a Remote returned by the next call gets "1".
        int nextObjectID = 0;

        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        while (true)
        {
            try
            {
                // Prompts go to the server console only; the client sends bare values, one per
                // line, in this order.
                System.out.println("Request type? (0 lookup, 1 invoke)");
                String requestLine = reader.readLine();
                // A null line means the client's stream has ended.
                if (requestLine == null)
                {
                    // the client closed the connection
                    socket.close();
                    return;
                }
                // A non-numeric line throws NumberFormatException and gets an empty reply from the
                // Throwable handler; a number other than 0 or 1 matches no branch and gets a bare
                // newline.
                int requestType = Integer.parseInt(requestLine);
                if (requestType == REQUEST_TYPE_LOOKUP)
                {
                    System.out.println("Type the domain(application) name: ");
                    String domainName = reader.readLine();

                    System.out.println("JNDI name of object to look up?");
                    String codeBase = reader.readLine();
                    // The named application's context is fetched for each request; this local
                    // variable hides the context field.
                    Context context = server.getApplication(domainName, ApplicationServer.getDefaultErrorHandler()).getContext();
                    Object remoteObject = context.lookup(codeBase);

                    System.out.println("object = " + remoteObject);
                    // start by checking that it implements Remote - bail if it doesn't
                    if (!(remoteObject instanceof Remote))
                    {
                        // A non-Remote object is rejected before it gets an id, so the table only
                        // ever holds Remote objects.
                        throw new RuntimeException("Trying to lookup a non-remote object");
                    }

                    Integer objectID = new Integer(nextObjectID++);
                    System.out.println("objectID = " + objectID);
                    // Keys are stored as decimal strings because invocation requests send the id
                    // back as a raw line.
                    objectIDToObjectMap.put(objectID.toString(), remoteObject);

                    writer.write(objectID.toString());
                    writer.flush();
                }

                if (requestType == REQUEST_TYPE_INVOCATION)
                {
                    System.out.println("Object ID?");
                    String objectID = reader.readLine();
                    System.out.println("state.get(objectID) = " + objectIDToObjectMap.get(objectID));

                    System.out.println("Method Name?");
                    String methodName = reader.readLine();

                    System.out.println("Number of arguments?");
                    // Every argument arrives as one line and is passed as a String, so only public
                    // methods whose parameters are all String can match, e.g. two arguments look
                    // up name(String, String).
                    int numArgs = Integer.parseInt(reader.readLine());
                    Object[] arguments = new Object[numArgs];
                    Class[] argumentsTypes = new Class[numArgs];
                    for (int i = 0; i < numArgs; i++)
                    {
                        System.out.println("Argument " + i + "?");
                        arguments[i] = reader.readLine();
                        argumentsTypes[i] = String.class;
                    }

                    System.out.println("Return type? (0 String, 1 void, 2 Remote)");
                    // Read to keep the protocol in step but not consulted; the reply code comes
                    // from the result's runtime type.
                    int returnType = Integer.parseInt(reader.readLine());

                    // An unknown id yields null here, and the resulting NullPointerException is
                    // answered with an empty reply.
                    Object instance = objectIDToObjectMap.get(objectID);
                    Method theMethod = instance.getClass().getMethod(methodName, argumentsTypes);
                    final Object result = theMethod.invoke(instance, arguments);
                    System.out.println("result = " + result);
                    if (result != null)
                    {
                        if (result instanceof String)
                        {
                            // E.g. a result "hi" is sent as "0hi" followed by the newline below.
                            writer.write(String.valueOf(RETURN_TYPE_STRING));
                            writer.write((String)result);
                        }
                        else if (result instanceof Remote)
                        {
                            System.out.println("Remote returned: " + result);
                            System.out.println("Remote returned id: " + result.hashCode());
                            // E.g. a new id 3 is sent as "23": the code followed directly by the
                            // id.
                            writer.write(String.valueOf(RETURN_TYPE_REMOTE));
                            String remoteObjectID = String.valueOf(nextObjectID++);
                            objectIDToObjectMap.put(remoteObjectID, result);
                            writer.write(remoteObjectID);
                            writer.flush();
                        }
                        else
                            throw new RuntimeException("Illegal return type");
                    }
                    else
                    {
                        // Any null result, including from a void method, is answered with "1".
                        writer.write(String.valueOf(RETURN_TYPE_VOID));
                    }
                }
                // Ends the reply line for both request types; a lookup's reply is just the new id.
                writer.newLine();
                writer.flush();
            }
            catch (NamingException e)
            {
                // Failures other than I/O are logged and answered with an empty line, so the
                // client can still read one reply and the session goes on.
                e.printStackTrace();
                writeEmptyReply(writer);
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
                writeEmptyReply(writer);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                writeEmptyReply(writer);
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
                writeEmptyReply(writer);
            }
            catch (IOException e)
            {
                // An I/O failure closes the socket and propagates to the pool task, ending the
                // session.
                socket.close();
                throw e;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                writeEmptyReply(writer);
            }
        }
    }

    private static void writeEmptyReply(BufferedWriter writer) throws IOException
    {
        writer.newLine();
        writer.flush();
    }

    public void destroy()
    {
        System.out.println("RPC server destroyed");
        try
        {
            // Closing makes the blocked accept in run throw, which ends the accept loop; sessions
            // already running keep their own sockets, and a failure to close is ignored.
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (IOException e)
        {
        }
    }
}
