/*
 * Adapts a JMS BytesMessage body to an InputStream, turning the end-of-body exception into -1 and
 * other JMS failures into an IOException that keeps only the message text.
 */
package com.dorbevel.messaging;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

public class BytesMessageInputStream extends InputStream {

	private BytesMessage message;
	
	public BytesMessageInputStream(BytesMessage message) {
		this.message = message;
	}
	
	
	public int read() throws IOException {
		try {
			// Masking maps the signed byte to 0..255 so a data byte of -1 isn't mistaken for end
			// of stream.
			return message.readByte() & 0xFF;
		} catch (MessageEOFException e) {
			return -1;
		} catch (JMSException e) {
			throw new IOException("JMSException: "+ e.getMessage());
		}
	}

	
	public int read(byte[] data, int offset, int length) throws IOException {
		try {
			if (offset == 0)
				return message.readBytes(data, length);

			// A nonzero offset is handled by filling a temporary buffer of length bytes, then
			// copying to offset.
			byte[] temp = new byte[length];
			int read = message.readBytes(temp);
			// readBytes returns -1 at the end of the message
			if (read > 0)
				System.arraycopy(temp, 0, data, offset, read);
			return read;

		} catch (MessageEOFException e) {
			return -1;
		} catch (JMSException e) {
			throw new IOException("JMSException: "+ e.getMessage());
		}
	}

}
