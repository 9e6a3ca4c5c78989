// Stand-in for Oracle DMS: the Spy that publishes metrics; here nothing is collected, so it publishes and dumps nothing.
package oracle.dms.spy;

public class Spy
{
    private static String name;

    public static void init()
    {
    }

    public static void setName(String processName)
    {
        name = processName;
    }

    public static void dump(String file, boolean metrics, boolean append)
    {
    }
}
