/*
 * Runs a daemon thread that announces this server instance through a notification publisher and
 * can optionally watch runtime thresholds. The constructor stores shared state and opens a
 * subscriber. start launches run, which builds a ready message from the AJP, RMI and JMS socket
 * addresses, reads the monitor settings, builds a linked list of thresholds with matching State
 * metrics, and then loops. Each pass waits for an incoming notification, republishes the ready
 * message and checks every active threshold; the first threshold reached hands control to
 * shutdown, which republishes a shutdown event without end. All fields are static, so every
 * instance shares them.
 */
package com.dorbevel.server;

import com.dorbevel.server.http.AJPConnectionListener;
import com.dorbevel.server.http.HttpConnectionListener;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.jms.JMSServer;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.Sensor;
import oracle.dms.instrument.State;
import oracle.dms.spy.Spy;
import oracle.ons.Notification;
import oracle.ons.Publisher;
import oracle.ons.Subscriber;
import oracle.ons.SubscriptionException;

public class OC4JMonitorThread implements Runnable
{
        private static Logger logger;
        private static String ONS_OC4J_COMPONENT_NAME = "IAS/OC4J";
        private static String ONS_APACHE_COMPONENT_NAME = "IAS/APACHE";
        private static String ONS_READY_EVENT = "IAS/PM/PROC_READY";
        private static String ONS_SHUTDOWN_EVENT = "IAS/PM/PROC_RESTART";
        private static String ONS_FIRST_EVENT = "OPMFirst";
        private static long ONS_SUB_TIMEOUT = 5000;
        private static String UID;

        private static Publisher pub;
        private static Subscriber sub;

        // Metrics that can be monitored
        public static final int RequestsProcessed = 0;
        /**
         * These indexes double as Threshold.thresholdType values and as slots in activeThresholds,
         * and ThresholdNum sizes that array to hold all six.
         */
        public static final int AverageResponse = 1;
        public static final int MaximumResponse = 2;
        public static final int MaximumHeap = 3;
        public static final int ElapsedTime = 4;
        public static final int UserEvent = 5;

        // Size of Active Threshold Array
        public static final int ThresholdNum = 6;

         // Default interval at which threshold checks are performed
        public static final long Interval = 30;

        protected static ApplicationServer appSrv;
        protected static Configurations confs = null;
        protected static Threshold thresholdList = null;
        /**
         * activeThresholds[type] becomes true once a threshold of that type is added, and
         * getServletsStats reads it to skip collection when no request-count or response-time
         * threshold is on.
         */
        protected static boolean[] activeThresholds = new boolean[ThresholdNum];
        /**
         * Holds milliseconds: 30000 from the constructor, replaced by monitor.interval seconds
         * times 1000 when monitoring is on. It bounds both the subscriber wait and the retry
         * sleep.
         */
        protected static long interval;
        protected static long stopTime;
        protected static long startTime;

        /**
         * Per-pass servlet and EJB totals, zeroed by clearServletStats and filled at most once per
         * pass by getServletsStats while cachedServletStats is false.
         */
        protected static long requestsProcessed;
        protected static long averageResponse;
        protected static long maximumResponse;
        protected static long totalTime;
        protected static boolean cachedServletStats = false;
        protected static long userEvent = 0;
        protected static Runtime runtime;
        protected static Hashtable recordedMetrics;

        protected static String opmnNounName = "/oc4j/opmnInfo";
        protected static String monitorNounName = opmnNounName+"/monitor";
        protected static PhaseEvent loopPhase = null;
        protected static State userEventState = null;
        protected static State elapsedTimeState = null;
        protected static State maximumHeapState = null;
        protected static State maximumResponseState = null;
        protected static State averageResponseState = null;
        protected static State requestsProcessedState = null;


/**
 * Assigns static fields, so a second instance replaces the server, UID and logger seen by both. A
 * failed subscription leaves sub null, and run retries it every interval.
 */
public OC4JMonitorThread(ApplicationServer appSrv, String UID)
{
        this.appSrv = appSrv;
        this.UID = UID;
        this.interval = 30000;
        this.logger = appSrv.getConfig().getLogger();
        pub = new Publisher(ONS_OC4J_COMPONENT_NAME);
        try {
                sub = new Subscriber("\"generatingComponent=" + ONS_APACHE_COMPONENT_NAME + "\"", ONS_OC4J_COMPONENT_NAME, ONS_SUB_TIMEOUT);
        } catch (SubscriptionException e) {
                sub = null;
        }
}

public void start() throws IllegalThreadStateException
{
        Thread thr = new Thread(this);
        // Being a daemon, this thread does not keep the JVM from exiting.
        thr.setDaemon(true);
        thr.start();
}

public void run()
{
        HttpServer httpSrv = appSrv.getHttpServer();
        RMIServer  rmiSrv  = appSrv.getRMIServer();
        JMSServer  jmsSrv  = appSrv.getJMSServer();
        String hostname; // Host name
        String buf = ""; // Holds the notification buffer content
        Notification in_n = null, // Incoming notifications
                out_n = null; // Outgoing notifications
        String logFile = null;
        long rtoken = 0;
        boolean checkThreshold = false;

        Thread.currentThread().setName("OC4JMonitorThread");

        // Only the first AJP listener with a bound socket is announced, and listeners of other
        // types are skipped.
        if (httpSrv != null)
        {
                ServerSocket socket;
                List listeners = httpSrv.getListeners();

                if (listeners != null)
                {
                        Iterator iter = listeners.iterator();
                        HttpConnectionListener listener;

                        while (iter.hasNext())
                        {
                                listener = (HttpConnectionListener)iter.next();

                                if(listener instanceof AJPConnectionListener)
                                {
                                        socket = listener.getSocket();
                                        if (socket != null)
                                        {
                                                hostname = gethostname(socket.getInetAddress().getHostName());
                                                buf=buf + "&HTTP:" + hostname + "#" + socket.getLocalPort();
                                                break;
                                        }
                                }
                        }
                }
        }

        // RMI and then JMS are appended after HTTP, each only when its socket exists.
        if (rmiSrv != null)
        {
                ServerSocket socket = rmiSrv.getSocket();

                if (socket != null)
                {
                        hostname = gethostname(socket.getInetAddress().getHostName());
                        buf = buf + "&RMI:" + hostname + "#" + socket.getLocalPort();
                }
        }

        if (jmsSrv != null)
        {
                ServerSocket socket = jmsSrv.getSocket();

                if (socket != null)
                {
                        hostname = gethostname(socket.getInetAddress().getHostName());
                        buf = buf + "&JMS:" + hostname + "#" + socket.getLocalPort();
                }
        }

        // For example, with UID u1 on host h and RMI alone on port 12345, the message is
        // "u1&h&RMI:h#12345"; each service present adds one "&NAME:host#port" part.
        buf = UID + "&" + gethostname(null) + buf;

        runtime = Runtime.getRuntime();
        State.create(opmnNounName + "/vmId", "", "vmId", UID);

        // If reading the configurations fails, confs is null and checkThreshold stays false, so
        // none of the confs calls below run.
        try
        {
                confs = new Configurations(appSrv);
                checkThreshold = confs.getBoolean("monitor", false);
        }
        catch (IOException e) { confs = null; };

        if (checkThreshold)
        {
                Noun.create(monitorNounName, "oc4j_monitor");
                // monitor.interval is given in seconds, and a missing or non-positive value falls
                // back to 30, which gives 30000 ms.
                interval = confs.getLong("monitor.interval", Interval);
                if (interval <= 0) interval = Interval;
                interval = interval * 1000; // converting to msecs

                // Overhead timing and the Spy dump file are set up only when
                // monitor.measureOverhead is true. A null loopPhase turns both off in the loop.
                if (confs.getBoolean("monitor.measureOverhead", false))
                        {
                        loopPhase = PhaseEvent.create(monitorNounName+"/overhead", "Time to perform the threshold checks.", 127);
                        logFile = "/tmp/oc4j_monitor_"+UID+".log";
                        logFile = confs.getString("monitor.logFile", logFile);
                }

                // Create a threshold structure for User Event. There is no corresponding data
                // in the configurable properties structure.
                addThreshold("userEvent", UserEvent, 1, "");
                // The user-event threshold is always added, with value 1, so checkUserEvent fires
                // once the static userEvent field holds 1.
                userEventState =  State.create(monitorNounName+"/userEvent/current", "", "User triggered event.", userEvent);

                // Get any elapsed time data, check for invalid value and add the threshold
                Threshold thresh = getThreshold("elapsedTime", ElapsedTime, "secs");
                if (thresh != null)
                {
                        startTime = System.currentTimeMillis();
                        // A monitor.elapsedTime of 3600 puts stopTime one hour after this moment
                        // in run.
                        stopTime = startTime + thresh.thresholdValue * 1000;
                        elapsedTimeState =  State.create(monitorNounName+"/"+thresh.thresholdName+"/current", "secs", "Time elapsed since the Java VM was initialized", 0);
                }

                // Get any maximum heap value, check for invalid value and add the threshold
                thresh = getThreshold("maximumHeap", MaximumHeap, "Kbytes");
                if (thresh != null) maximumHeapState =  State.create(monitorNounName+"/"+thresh.thresholdName+"/current", "Kbytes", "Heap size used since the Java VM was initialized", 0);

                // Get any maximum response time, check for invalid value and add the threshold
                thresh = getThreshold("maximumResponseTime", MaximumResponse, "msecs");
                if (thresh != null)
                {
                        // The configured value is multiplied by 1000 and the published threshold
                        // state is updated to match. For example, monitor.maximumResponseTime=2
                        // becomes 2000, which is compared directly with maximumResponse.
                        thresh.thresholdValue = thresh.thresholdValue * 1000;
                        thresh.thresholdState.update(thresh.thresholdValue);
                        maximumResponseState =  State.create(monitorNounName+"/"+thresh.thresholdName+"/current", "msecs", "Maximum request response time since the Java VM was initialized", 0);
                }

                // Get any average response time, check for invalid value and add the threshold
                thresh = getThreshold("averageResponseTime", AverageResponse, "msecs");
                if (thresh != null)
                {
                        // Uses the same times-1000 scaling as the maximum response threshold.
                        thresh.thresholdValue = thresh.thresholdValue * 1000;
                        thresh.thresholdState.update(thresh.thresholdValue);
                        averageResponseState =  State.create(monitorNounName+"/"+thresh.thresholdName+"/current", "msecs", "Average request response time since the Java VM was initialized", 0);
                }

                // Get any requests processed, check for invalid value and add the threshold
                thresh = getThreshold("requestsProcessed", RequestsProcessed, "ops");
                if (thresh != null)
                {
                        requestsProcessedState =  State.create(monitorNounName+"/"+thresh.thresholdName+"/current", "ops", "Total requests processed since the Java VM was initialized", 0);
                }

                if (activeThresholds[AverageResponse]) recordedMetrics = new Hashtable( 101, (float)0.75 );
        }

        // Only this first ready notification carries the OPMFirst property set to true; the ones
        // repeated in the loop do not.
        out_n = new Notification(ONS_READY_EVENT, "", "", buf.getBytes());
        out_n.setProperty(ONS_FIRST_EVENT, "true");
        pub.publish(out_n);
        LogEvent log_event = new LogEvent("Published an event: " + buf);
        logger.log(log_event);

        while (true)
        {
                in_n = null;

                // With no subscriber, the loop sleeps one interval and retries the subscription.
                // in_n stays null, so the ready message is still republished in this pass.
                if (sub == null)
                {
                        // No subscriber, sleep for interval msec, then try the connection again

                        try
                        {
                                Thread.sleep(interval);
                        }
                        catch (Exception e) {}

                        try
                        {
                                sub = new Subscriber("\"generatingComponent=" + ONS_APACHE_COMPONENT_NAME + "\"", ONS_OC4J_COMPONENT_NAME, ONS_SUB_TIMEOUT);
                        }
                        catch (SubscriptionException e)
                        {
                                sub = null;
                        }
                }
                else
                {
                        // Waits up to interval for an incoming notification. A null result is
                        // handled the same way as a received ready event.
                        in_n = sub.receive(interval);
                }

                // The ready message is republished when nothing arrived or when a ready event
                // arrived. Any other event type skips it for this pass.
                if (in_n == null || (in_n.type().compareTo(ONS_READY_EVENT) == 0))
                {
                        out_n = new Notification(ONS_READY_EVENT, "", "", buf.getBytes());
                        pub.publish(out_n);
                }

                // When loopPhase exists, the threshold checks are timed between start and stop. If
                // a threshold is reached, the phase is stopped before the Spy dump.
                if (checkThreshold)
                {
                        if (loopPhase != null)
                                rtoken = loopPhase.start();

                        // Clearing first makes each pass gather fresh servlet totals, and gather
                        // them only once even when several servlet-based thresholds are checked.
                        clearServletStats();
                        Threshold thresh = thresholdList;

                        // Because addThreshold prepends, the list runs newest first:
                        // requestsProcessed, averageResponseTime, maximumResponseTime,
                        // maximumHeap, elapsedTime, then userEvent, for whichever of these are
                        // active.
                        while (thresh != null)
                        {
                                if (checkThreshold(thresh) == true)
                                {
                                        if (loopPhase != null)
                                        {
                                                loopPhase.stop(rtoken);
                                                Spy.dump(logFile, true, true);
                                        }
                                        shutdown(thresh);
                                        return;
                                }

                                thresh = thresh.thresholdNext;
                        }

                        if (loopPhase != null)
                                loopPhase.stop(rtoken);
                }
        }
}

/**
 * Reads monitor.<threshName> with a default of 0. Only a positive value creates a threshold;
 * otherwise the type is marked inactive and null is returned, so run creates no matching current
 * State.
 */
private Threshold getThreshold(String threshName, int threshType, String unit)
{
        long val = confs.getLong("monitor."+threshName, 0);

        if (val > 0)
        {
                return(addThreshold(threshName, threshType, val, unit));
        }
        else
        {
                activeThresholds[threshType] = false;
                return null;
        }
}

/**
 * Prepends the new element to thresholdList, creates a metric noun and a threshold State under the
 * monitor noun, and marks the type active.
 */
private Threshold addThreshold(String threshName, int threshType, long threshVal, String unit)
{
        Threshold elt = new Threshold();
        elt.thresholdName = threshName;
        elt.thresholdType = threshType;
        elt.thresholdValue = threshVal;
        elt.thresholdUnit = unit;
        elt.thresholdNext = thresholdList;
        Noun n =  Noun.create(monitorNounName+"/"+threshName, "oc4j_monitoredMetric");
        elt.thresholdState =  State.create(n, "threshold", unit, "Threshold set for " + threshName, threshVal);
        thresholdList = elt;
        activeThresholds[threshType] = true;
        return elt;
}

/**
 * Unknown types fall through to false, so an unrecognised thresholdType never triggers shutdown.
 */
private boolean checkThreshold(Threshold thresh)
{
        boolean status;

        // Branch on threshold metric type.
        switch(thresh.thresholdType)
        {
                case RequestsProcessed:
                        status = checkRequestsProcessed(thresh);
                        break;
                case AverageResponse:
                        status = checkAverageResponse(thresh);
                        break;
                case MaximumResponse:
                        status = checkMaximumResponse(thresh);
                        break;
                case MaximumHeap:
                        status = checkMaximumHeap(thresh);
                        break;
                case ElapsedTime:
                        status = checkElapsedTime(thresh);
                        break;
                case UserEvent:
                        status = checkUserEvent(thresh);
                        break;
                default:
                        status = false;
                        break;
        }

        return status;
}

/**
 * Logs once, then publishes a shutdown notification carrying the UID every 5 seconds in a loop
 * with no exit, which keeps this thread there.
 */
private void shutdown(Threshold thresh)
{
        String buf = UID;
        Notification shutdown_n = new Notification(ONS_SHUTDOWN_EVENT, "", "", buf.getBytes());
        LogEvent log_event = new LogEvent("Threshold: " + thresh.thresholdName + "("+ thresh.thresholdValue + ")" + " is " +
                                          "reached. Inform OPMN to " + "shutdown itself.");
        logger.log(log_event);

        while (true)
        {
                pub.publish(shutdown_n);

                try
                {
                        Thread.sleep(5000);
                }
                catch (Exception ex) { };
        }
}

private boolean checkRequestsProcessed(Threshold thresh)
{
        getServletsStats();

        if (requestsProcessed >= thresh.thresholdValue) return true;
        else return false;
}

private boolean checkAverageResponse(Threshold thresh)
{
        getServletsStats();

        if (averageResponse >= thresh.thresholdValue) return true;
        else return false;
}

private boolean checkMaximumResponse(Threshold thresh)
{
        getServletsStats();

        if (maximumResponse >= thresh.thresholdValue) return true;
        else return false;
}

/**
 * totalMemory is the heap currently reserved by the JVM, in bytes. Dividing by 1024 gives Kbytes,
 * so 268435456 bytes gives 262144, which is compared with the maximumHeap threshold.
 */
private boolean checkMaximumHeap(Threshold thresh)
{
        long totalVM = runtime.totalMemory() / 1024;
        maximumHeapState.update(totalVM);

        if (totalVM >= thresh.thresholdValue) return true;
        else return false;
}

private boolean checkElapsedTime(Threshold thresh)
{
        long clock = System.currentTimeMillis();
        // Publishes the whole seconds elapsed since startTime, while the trigger compares the
        // clock against stopTime in milliseconds.
        elapsedTimeState.update((clock - startTime)/1000);

        if (clock >= stopTime) return true;
        else return false;
}

private boolean checkUserEvent(Threshold thresh)
{
        return userEvent == 1;
}

/**
 * Adds sensor value 2 to requestsProcessed and sensor value 1 to totalTime, and keeps the larger
 * of sensor value 8 and the running maximum.
 */
private void rollupData(Sensor sens)
{
        long maxTime = 0;
        requestsProcessed = requestsProcessed + ((Integer)sens.getValue(2)).intValue();
        totalTime += ((Long)sens.getValue( 1 ) ).longValue();
        maxTime = ((Long)sens.getValue( 8 )).longValue();
        maximumResponse = ((maxTime > maximumResponse ) ? maxTime : maximumResponse);
}

private void getServletsStats()
{
        // The cachedServletStats guard keeps a pass from computing totals more than once.
        // Collection is skipped unless a request-count or response-time threshold is active, but
        // the three current States are still updated.
        if (!cachedServletStats)
        {
                if (activeThresholds[RequestsProcessed] || activeThresholds[MaximumResponse] || activeThresholds[AverageResponse])
                {
                        Noun[] ear_nArray =  Noun.getNounsByType("oc4j_ear");
                        Noun[] ejb_nArray;

                        if (ear_nArray != null)
                        {
                                for (int i = 0; i < ear_nArray.length; i++)
                                {
                                        Noun ear_n = ear_nArray[i];

                                        Sensor web_sens = Sensor.get(ear_n.toString()+"/WEBs/processRequest");

                                        // EJB method nouns are fetched only for the first ear, so
                                        // EJB sensors are added once per pass however many ears
                                        // exist, and with no ears they are not counted at all.
                                        ejb_nArray = (i == 0) ? Noun.getNounsByType("oc4j_ejb_method") : null;

                                        if (ejb_nArray != null)
                                        {
                                                for (int j = 0; j < ejb_nArray.length; j++)
                                                {
                                                        Noun ejb_n = ejb_nArray[j];
                                                        Sensor ejb_sens = Sensor.get(ejb_n.toString()+"/wrapper");

                                                        if (ejb_sens != null)
                                                                rollupData(ejb_sens);
                                                }
                                        }

                                        if (web_sens != null)
                                                rollupData(web_sens);
                                }
                        }

                        // Guards against dividing by zero. With totalTime 900 over 3 requests,
                        // averageResponse becomes 300.
                        if (requestsProcessed > 0)
                                averageResponse =  totalTime / requestsProcessed;
                }

                if (maximumResponseState != null) maximumResponseState.update(maximumResponse);
                if (averageResponseState != null) averageResponseState.update(averageResponse);
                if (requestsProcessedState != null) requestsProcessedState.update(requestsProcessed);
                cachedServletStats = true;
        }
}

private void clearServletStats()
{
        // Because maximumResponse is zeroed each pass, the maximum-response check sees only the
        // largest sensor maximum rolled up in the current pass.
        requestsProcessed = averageResponse = maximumResponse = totalTime = 0;
        cachedServletStats = false;
}

private String gethostname(String inHost)
{
        String outHost = null;

        if(inHost != null && inHost.compareTo("0.0.0.0") != 0) return inHost;

        try { outHost = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { };
        return outHost;
}

}
