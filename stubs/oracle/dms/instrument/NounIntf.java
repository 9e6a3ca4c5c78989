// Stand-in for Oracle DMS: a noun, a named node of the metric tree.
package oracle.dms.instrument;

public interface NounIntf
{
}
