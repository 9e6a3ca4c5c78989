// Stand-in for sun.io.ConversionBufferFullException (gone from the JDK): the output buffer of a
// CharToByteConverter is too small.
package sun.io;

import java.io.CharConversionException;

public class ConversionBufferFullException extends CharConversionException
{
    public ConversionBufferFullException(String message)
    {
        super(message);
    }
}
