// Stand-in for Oracle DMS: a sensor; deriveMetric chooses which metrics it derives (all = every one).
// Generated EJB wrapper code uses it through "import oracle.dms.instrument.*".
package oracle.dms.instrument;

public interface SensorIntf
{
    int all = 127;

    void deriveMetric(int metrics);
}
