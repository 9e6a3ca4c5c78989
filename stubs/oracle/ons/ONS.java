// Stand-in for Oracle ONS: readFormFactor reads the OPMN shared secret of an Oracle home; there is none here,
// so it answers null (RMIConnection's special OPMN login then never matches).
package oracle.ons;

public class ONS
{
    public static String readFormFactor(String oracleHome)
    {
        return null;
    }
}
