/*
 * Keeps watch over a live server by comparing two kinds of state a full interval apart. A task on
 * the task manager stores the current time in lastBeat every third of INTERVAL. run() must be
 * started on its own thread: it sleeps INTERVAL and then calls check(). check() measures how old
 * that time is, and compares the resource each server thread waits for with the one recorded at
 * the previous check.
 */
package com.dorbevel.server;

import com.dorbevel.util.TaskManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Watchdog for -monitorResourceThreads: warns when the task manager has stopped running its tasks,
 * and when a server thread has been waiting for the same resource for a whole check interval.
 */
public class EventThreadChecker implements Runnable {
    private static final long INTERVAL = 30000;

    private ApplicationServer server;
    private volatile long lastBeat = System.currentTimeMillis();
    private Map waiting = new HashMap(); // thread -> resource it waited for at the last check

    public EventThreadChecker(ApplicationServer server, TaskManager taskManager) {
        this.server = server;
        // Runs every 10000 ms (30000 / 3), so a gap over 30000 ms means roughly three heartbeats
        // were missed.
        taskManager.addTask(new Runnable() {
            public void run() {
                lastBeat = System.currentTimeMillis();
            }
        }, INTERVAL / 3);
    }

    public void run() {
        while (server.isAlive()) {
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            if (server.isAlive())
                check();
        }
    }

    protected void check() {
        // For example, a last beat 45000 ms ago gives 45000 > 30000, and the warning prints 45
        // seconds.
        long silent = System.currentTimeMillis() - lastBeat;
        if (silent > INTERVAL)
            System.err.println("Warning: the task manager has run no task for " + silent / 1000 + " seconds");

        ThreadGroup group = server.getThreadGroup();
        // activeCount is only an estimate and threads can start before enumerate runs, so the
        // array gets slack; enumerate drops any threads that do not fit.
        Thread[] threads = new Thread[group.activeCount() * 2 + 16];
        int count = group.enumerate(threads, true);
        Map current = new HashMap();

        for (int i = 0; i < count; i++) {
            if (!(threads[i] instanceof ApplicationServerThread))
                continue;
            ThreadState state = ((ApplicationServerThread) threads[i]).state;
            Object resource = state == null ? null : state.waitingForResource;
            if (resource == null)
                continue;

            current.put(threads[i], resource);
            // The maps compare by identity, so this warns only when the very same resource object
            // was awaited at two checks about INTERVAL apart.
            if (waiting.get(threads[i]) == resource) {
                System.err.println("Warning: thread " + threads[i].getName() + " has waited for " + resource +
                                   " for more than " + INTERVAL / 1000 + " seconds, at:");
                StackTraceElement[] trace = threads[i].getStackTrace();
                for (int j = 0; j < trace.length; j++)
                    System.err.println("\tat " + trace[j]);
            }
        }
        // The new map replaces the old one, so a thread that stopped waiting between checks starts
        // counting again from zero.
        waiting = current;
    }
}
