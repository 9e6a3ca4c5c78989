// Stand-in for Oracle DMS: factory of plain sensors (the project only holds it).
package oracle.dms.console;

public interface SensorFactoryIntf
{
}
