// Stand-in for Oracle DMS (Dynamic Monitoring Service): the console that hands out the sensor factories.
// getConsole() answers the last console created, or a new inert oracle.dms.instrument_stub.DMSConsole.
package oracle.dms.console;

public abstract class DMSConsole
{
    private static DMSConsole console;

    protected DMSConsole()
    {
        console = this;
    }

    public static synchronized DMSConsole getConsole()
    {
        if (console == null)
            console = new oracle.dms.instrument_stub.DMSConsole();
        return console;
    }

    public abstract void setProcessID(int id);

    public abstract EventFactoryIntf newEventFactory();

    public abstract NounFactoryIntf newNounFactory();

    public abstract PhaseEventFactoryIntf newPhaseEventFactory();

    public abstract SensorFactoryIntf newSensorFactory();

    public abstract StateFactoryIntf newStateFactory();
}
