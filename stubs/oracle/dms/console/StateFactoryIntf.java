// Stand-in for Oracle DMS: factory of states (named values under a noun).
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

public interface StateFactoryIntf
{
    StateIntf create(NounIntf parent, String name, String unit, String description, Object value);

    StateIntf create(NounIntf parent, String name, String unit, String description, long value);
}
