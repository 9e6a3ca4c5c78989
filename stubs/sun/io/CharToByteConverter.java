// Stand-in for sun.io.CharToByteConverter (gone from the JDK), converting through a java.nio.charset encoder.
// Unmappable characters become the charset's replacement. When the output does not fit, convertAny counts
// as having converted nothing: it throws ConversionBufferFullException and nextCharIndex() is its first char.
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
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        if (encoder.encode(CharBuffer.wrap(input, inStart, inEnd - inStart), out, false).isOverflow()) {
            nextCharIndex = inStart;
            throw new ConversionBufferFullException("Output buffer of " + (outEnd - outStart) + " bytes is too small");
        }
        nextCharIndex = inEnd;
        return out.position() - outStart;
    }

    public int nextCharIndex()
    {
        return nextCharIndex;
    }

    public int getMaxBytesPerChar()
    {
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }
}
