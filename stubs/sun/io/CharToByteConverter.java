// Stand-in for sun.io.CharToByteConverter (gone from the JDK), converting through a java.nio.charset encoder.
// Unmappable characters become the charset's replacement. When the output does not fit, convertAny keeps what
// it converted: it throws ConversionBufferFullException, nextCharIndex() is the first char not converted and
// nextByteIndex() the end of the bytes written (so a stateful encoder's shift bytes are not lost).
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class CharToByteConverter
{
    private CharsetEncoder encoder;
    private int nextCharIndex;
    private int nextByteIndex;

    protected CharToByteConverter(Charset charset)
    {
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException
    {
        try {
            return new CharToByteConverter(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    public String getCharacterEncoding()
    {
        return encoder.charset().name();
    }

    public void reset()
    {
        encoder.reset();
        nextCharIndex = 0;
    }

    public int convertAny(char[] input, int inStart, int inEnd, byte[] output, int outStart, int outEnd)
        throws ConversionBufferFullException
    {
        CharBuffer in = CharBuffer.wrap(input, inStart, inEnd - inStart);
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        boolean overflow = encoder.encode(in, out, false).isOverflow();
        nextCharIndex = overflow ? in.position() : inEnd;
        nextByteIndex = out.position();
        if (overflow)
            throw new ConversionBufferFullException("Output buffer of " + (outEnd - outStart) + " bytes is too small");
        return out.position() - outStart;
    }

    public int nextCharIndex()
    {
        return nextCharIndex;
    }

    public int nextByteIndex()
    {
        return nextByteIndex;
    }

    public int getMaxBytesPerChar()
    {
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }
}
