// Stand-in for Oracle AQ JMS: its debug switches. No AQ provider is in this build, so they only hold their values.
package oracle.jms;

public class AQjmsOracleDebug
{
    public static boolean DEBUG = false;

    private static int traceLevel;

    public static void setTraceLevel(int level)
    {
        traceLevel = level;
    }
}
