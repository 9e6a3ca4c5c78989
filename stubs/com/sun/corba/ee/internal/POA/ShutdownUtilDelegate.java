// Stand-in for the javax.rmi.CORBA.Util delegate of the Sun/GlassFish ORB internals (named by IIOPUtil as
// javax.rmi.CORBA.UtilClass): hands on to the Util delegate of org.glassfish.corba:glassfish-corba-orb.
package com.sun.corba.ee.internal.POA;

public class ShutdownUtilDelegate extends com.sun.corba.ee.impl.javax.rmi.CORBA.Util
{
}
