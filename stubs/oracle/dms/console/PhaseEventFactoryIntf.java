// Stand-in for Oracle DMS: factory of phase events (timed sections); getToken() is the current time in ms.
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

public interface PhaseEventFactoryIntf
{
    PhaseEventIntf create(NounIntf parent, String name, String description);

    long getToken();
}
