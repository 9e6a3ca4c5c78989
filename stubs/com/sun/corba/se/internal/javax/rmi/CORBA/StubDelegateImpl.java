// Stand-in for the javax.rmi.CORBA.Stub delegate of the Sun ORB internals (named by IIOPUtil as javax.rmi.CORBA.StubClass):
// hands on to the Stub delegate of org.glassfish.corba:glassfish-corba-orb.
package com.sun.corba.se.internal.javax.rmi.CORBA;

public class StubDelegateImpl extends com.sun.corba.ee.impl.javax.rmi.CORBA.StubDelegateImpl
{
}
