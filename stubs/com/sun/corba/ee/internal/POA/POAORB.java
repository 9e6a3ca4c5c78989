// Stand-in for the POA ORB of the Sun/GlassFish ORB internals. No ORB is built into this project: the instance can
// be created (ORB.init sets its parameters), but every ORB operation throws NO_IMPLEMENT.
package com.sun.corba.ee.internal.POA;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.OutputStream;

public class POAORB extends ORB
{
    protected String[] args;
    protected Properties properties;

    private static NO_IMPLEMENT none()
    {
        return new NO_IMPLEMENT("No ORB in this build (stand-in POAORB)");
    }

    protected void set_parameters(String[] args, Properties properties)
    {
        this.args = args;
        this.properties = properties;
    }

    protected void set_parameters(Applet applet, Properties properties)
    {
        this.properties = properties;
    }

    public String[] list_initial_services() { throw none(); }
    public org.omg.CORBA.Object resolve_initial_references(String name) { throw none(); }
    public String object_to_string(org.omg.CORBA.Object obj) { throw none(); }
    public org.omg.CORBA.Object string_to_object(String str) { throw none(); }
    public NVList create_list(int count) { throw none(); }
    public NamedValue create_named_value(String name, Any value, int flags) { throw none(); }
    public ExceptionList create_exception_list() { throw none(); }
    public ContextList create_context_list() { throw none(); }
    public Context get_default_context() { throw none(); }
    public Environment create_environment() { throw none(); }
    public OutputStream create_output_stream() { throw none(); }
    public void send_multiple_requests_oneway(Request[] req) { throw none(); }
    public void send_multiple_requests_deferred(Request[] req) { throw none(); }
    public boolean poll_next_response() { throw none(); }
    public Request get_next_response() { throw none(); }
    public TypeCode get_primitive_tc(TCKind kind) { throw none(); }
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw none(); }
    public TypeCode create_union_tc(String id, String name, TypeCode discriminator, UnionMember[] members) { throw none(); }
    public TypeCode create_enum_tc(String id, String name, String[] members) { throw none(); }
    public TypeCode create_alias_tc(String id, String name, TypeCode original) { throw none(); }
    public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw none(); }
    public TypeCode create_interface_tc(String id, String name) { throw none(); }
    public TypeCode create_string_tc(int bound) { throw none(); }
    public TypeCode create_wstring_tc(int bound) { throw none(); }
    public TypeCode create_sequence_tc(int bound, TypeCode element) { throw none(); }
    public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw none(); }
    public TypeCode create_array_tc(int length, TypeCode element) { throw none(); }
    public Any create_any() { throw none(); }
}
