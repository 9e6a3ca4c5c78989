// Stand-in for Oracle DMS: the console ApplicationServer loads by name (oracle.dms.instrument.DMSConsole) when DMS is on.
// No real DMS runtime is here, so it is the inert console of oracle.dms.instrument_stub.
package oracle.dms.instrument;

public class DMSConsole extends oracle.dms.instrument_stub.DMSConsole
{
}
