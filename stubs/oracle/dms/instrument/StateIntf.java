// Stand-in for Oracle DMS: a state, a named value under a noun.
package oracle.dms.instrument;

public interface StateIntf
{
    void increment(int delta);
}
