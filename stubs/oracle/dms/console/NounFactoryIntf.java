// Stand-in for Oracle DMS: factory of nouns, the named nodes of the metric tree.
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;

public interface NounFactoryIntf
{
    NounIntf create(NounIntf parent, String name, String type);
}
