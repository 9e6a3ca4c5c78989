/*
 * Keeps the most recent 20 log events in a fixed ring buffer. log writes at logPointer and wraps
 * to the start only when the next write finds the pointer at the end, setting isFull. getEvents
 * returns a new array ordered oldest first, with each entry converted by getSerializableVersion.
 */
package com.dorbevel.util;

import java.util.Properties;

public class MemoryLogger implements Logger {
    private transient LoggerContext context;
    private int logMaxLength = 20;
    private LogEvent[] events = new LogEvent[logMaxLength];
    private boolean isFull = false;
    private int logPointer = 0;

    public MemoryLogger() {
    }

    public synchronized void log(LogEvent event) {
        // Wrapping happens on the 21st write, not the 20th, so logPointer can equal the length
        // while isFull is true.
        if (this.logPointer == this.events.length) {
            this.isFull = true;
            this.logPointer = 0;
        }

        this.events[this.logPointer] = event;
        ++this.logPointer;
    }

    public void setContext(LoggerContext context) {
        this.context = context;
    }

    public synchronized LogEvent[] getEvents() {
        LogEvent[] shippedEvents = null;
        if (this.isFull) {
            shippedEvents = new LogEvent[this.events.length];
            // the oldest event sits at the next write position
            int index = this.logPointer % this.events.length;

            for (int i = 0; i < shippedEvents.length; ++i) {
                shippedEvents[i] = this.events[index].getSerializableVersion();
                index = (index + 1) % this.events.length;
            }
        } else {
            shippedEvents = new LogEvent[this.logPointer];

            for (int i = 0; i < shippedEvents.length; ++i) {
                shippedEvents[i] = this.events[i].getSerializableVersion();
            }
        }

        return shippedEvents;
    }

    /**
     * Timestamp, close and init settings have no effect on this logger.
     */
    public void setLogTimestamp(boolean logTimestamp) {
    }

    public void close() {
    }

    public void init(Properties context) {
    }
}
