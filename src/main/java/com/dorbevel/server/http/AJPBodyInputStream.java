/*
 * Supplies a request body that arrives as AJP body-chunk packets on the web server connection and
 * presents it as a plain InputStream. Bytes are served from one caller-supplied buffer holding the
 * current chunk. When that buffer is drained, refeelReadBuffer sends a request packet for the next
 * chunk, except before the first chunk, then reads the packet header and the chunk length and
 * loads the chunk into the buffer. A zero-length chunk or the end of socket input ends the body.
 * An instance can be reused for another request through setNewState.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AJPBodyInputStream extends InputStream {
    private static final int MAX_PACKET_SIZE = 8192;
    private static final int HDR_SIZE = 4; // magic (2 bytes) + Len (2 bytes)
    private static final int LEN_SIZE = 2;

    /**
     * Largest chunk accepted is 8192 minus the 4-byte header and the 2-byte chunk length, so 8192
     * - 6 = 8186 bytes; refeelReadBuffer throws on anything larger.
     */
    static final int MAX_READ_SIZE = MAX_PACKET_SIZE - 6;

    private InputStream ajpIn = null;
    private OutputStream ajpOut = null;
    private DorbevelHttpServletRequest request = null;
    /**
     * blen counts the valid bytes in bodyBuff and pos is the next byte to hand out; pos >= blen
     * means the buffer is drained.
     */
    private int blen = 0;
    private int pos = 0;
    private byte[] bodyBuff = null;
    /**
     * True until the first chunk is read; that chunk is read without first sending a request
     * packet to the web server.
     */
    private boolean firstBuffer = true;

    public static final boolean AJP_IO_DEBUG = SystemUtils.getSystemBoolean("ajp.io.debug",false);

    public AJPBodyInputStream(DorbevelHttpServletRequest req,
                              InputStream ajpIn,
                              OutputStream ajpOut,
                              byte[] buffer) {
        this.ajpIn = ajpIn;
        this.ajpOut = ajpOut;
        this.request = req;
        this.bodyBuff = buffer;
        resetState();
    }

    void resetState() {
        pos = 0;
        blen = 0;
        firstBuffer = true;
    }

    /**
     * Rebinds a reused stream to another request and its socket streams while keeping the same
     * buffer; the reset discards any leftover bytes.
     */
    void setNewState(DorbevelHttpServletRequest req,
                              InputStream ajpIn,
                              OutputStream ajpOut) {
        this.ajpIn = ajpIn;
        this.ajpOut = ajpOut;
        this.request = req;
        resetState();
    }


    public int read() throws IOException {
        if (pos >= blen) {
            if (refeelReadBuffer() <= 0) {
                return -1;
            }
        }
        // Masking gives 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
        return bodyBuff[pos++] & 0xff;
    }

    public int read(byte b[]) throws IOException {
        return read(b,0,b.length);
    }

    public int read(byte data[], int off, int len) throws IOException {
        if (AJP_IO_DEBUG) { System.out.println("AJP: READ " + "  blen:" + blen + "  Pos: " + pos);    }
        if (len <= 0) {
            return 0;
        }
        int total = 0;
        // Keeps loading chunks until len bytes are copied or the body ends, so one call can span
        // several packets and block on the socket.
        while (total < len) {
            if (pos >= blen) {
                if (refeelReadBuffer() <= 0) {
                    break;
                }
            }
            int avail = blen - pos;
            if (AJP_IO_DEBUG) {System.out.println("AJP: Has " + avail + " bytes in the buffer");}

            int n = Math.min(avail, len - total);
            System.arraycopy(bodyBuff,pos,data,off + total,n);
            pos += n;
            total += n;
        }
        // Returns -1 only when nothing was copied; if the body ends part way through, the partial
        // count is returned.
        return total > 0 ? total : -1;
    }

    private int refeelReadBuffer() throws IOException {
       int rd;

       if (AJP_IO_DEBUG) { System.out.println("AJP: Refeel Buffer ... blen:" + blen + "  Pos: " + pos);}

        if (!firstBuffer) {
            // Ask the web server for the next body chunk of up to MAX_READ_SIZE bytes
            ajpOut.write('A');ajpOut.write('B');ajpOut.write(0);ajpOut.write(3);
            ajpOut.write(6);ajpOut.write(31);ajpOut.write(250);
            ajpOut.flush();
        } else {
            firstBuffer = false;
        }

       // Packet header: magic (2 bytes) and packet length (2 bytes)
       rd = ajpIn.read(bodyBuff,0,HDR_SIZE);
       // End of socket input, or zero bytes read, is passed straight up, and both read methods
       // treat it as the end of the body.
       if (rd <= 0) return rd;
       // A short header read is completed so the stream stays aligned on packet boundaries.
       if (rd < HDR_SIZE) IOUtils.readFully(ajpIn, bodyBuff, rd, HDR_SIZE - rd);

       // These two bytes, read after the header, are the chunk's own length, decoded big-endian:
       // 0x01 0x2C gives 256 + 44 = 300. They overwrite the header, whose length field is not
       // used.
       IOUtils.readFully(ajpIn, bodyBuff, 0, LEN_SIZE);
       int length = ((0xff & bodyBuff[0])<<8) + (0xff & bodyBuff[1]);

       if (length > MAX_READ_SIZE) {
           System.out.println("AJP: Assert failed. Buffer too small..");
           throw new IOException("AJP: Buffer too small ...");
       }

       // The chunk goes to the start of the buffer and replaces consumed data; a length of 0 reads
       // nothing, and the caller then sees the end of the body.
       IOUtils.readFully(ajpIn, bodyBuff, 0, length);
       if (AJP_IO_DEBUG) {
           System.out.println("AJP: Body Length: " + length + " Body is :" );
           System.out.println(new String(bodyBuff));
       }
       blen = length;
       pos = 0;
       return length;
    }
}
