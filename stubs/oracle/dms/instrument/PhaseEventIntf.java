// Stand-in for Oracle DMS: a phase event, a sensor timing a section; start() answers the token that stop() takes.
package oracle.dms.instrument;

public interface PhaseEventIntf extends SensorIntf
{
    long start();

    void start(long token);

    void stop(long token);

    void stop(long startToken, long stopToken);
}
