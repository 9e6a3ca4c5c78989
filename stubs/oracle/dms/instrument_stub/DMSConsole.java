// Stand-in for Oracle DMS: the inert console ApplicationServer loads by name when no real DMS console is found.
// Its factories hand out working nouns, states and phase events that measure and publish nothing.
package oracle.dms.instrument_stub;

import oracle.dms.console.EventFactoryIntf;
import oracle.dms.console.NounFactoryIntf;
import oracle.dms.console.PhaseEventFactoryIntf;
import oracle.dms.console.SensorFactoryIntf;
import oracle.dms.console.StateFactoryIntf;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.dms.instrument.State;
import oracle.dms.instrument.StateIntf;

public class DMSConsole extends oracle.dms.console.DMSConsole
{
    protected int processID;

    public void setProcessID(int id)
    {
        processID = id;
    }

    public EventFactoryIntf newEventFactory()
    {
        return new EventFactoryIntf() {};
    }

    public NounFactoryIntf newNounFactory()
    {
        return new NounFactoryIntf() {
            public NounIntf create(NounIntf parent, String name, String type)
            {
                return Noun.create(parent, name, type);
            }
        };
    }

    public PhaseEventFactoryIntf newPhaseEventFactory()
    {
        return new PhaseEventFactoryIntf() {
            public PhaseEventIntf create(NounIntf parent, String name, String description)
            {
                return PhaseEvent.create(parent, name, description);
            }

            public long getToken()
            {
                return System.currentTimeMillis();
            }
        };
    }

    public SensorFactoryIntf newSensorFactory()
    {
        return new SensorFactoryIntf() {};
    }

    public StateFactoryIntf newStateFactory()
    {
        return new StateFactoryIntf() {
            public StateIntf create(NounIntf parent, String name, String unit, String description, Object value)
            {
                return State.create(parent, name, unit, description, value);
            }

            public StateIntf create(NounIntf parent, String name, String unit, String description, long value)
            {
                return State.create(parent, name, unit, description, value);
            }
        };
    }
}
