package com.dorbevel.server;

import oracle.dms.instrument.State;

/**
 * One monitored metric of OC4JMonitorThread, kept in a linked list.
 */
public class Threshold {
    public String thresholdName;
    public int thresholdType;
    public long thresholdValue;
    public String thresholdUnit;
    public Threshold thresholdNext;
    public State thresholdState;
}
