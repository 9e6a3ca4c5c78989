// Stand-in for the ORB utility class of the Sun/GlassFish ORB internals: big-endian writers of ints and longs into
// object keys.
package com.sun.corba.ee.internal.util;

public class Utility
{
    public static void intToBytes(int value, byte[] buffer, int offset)
    {
        for (int i = 3; i >= 0; i--, value >>>= 8)
            buffer[offset + i] = (byte) value;
    }

    public static void longToBytes(long value, byte[] buffer, int offset)
    {
        for (int i = 7; i >= 0; i--, value >>>= 8)
            buffer[offset + i] = (byte) value;
    }
}
