// Stand-in for Oracle DMS: factory of events (the project only holds it).
package oracle.dms.console;

public interface EventFactoryIntf
{
}
