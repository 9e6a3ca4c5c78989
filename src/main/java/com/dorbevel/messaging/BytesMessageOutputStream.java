/*
 * Adapts a JMS BytesMessage body to an OutputStream so stream code can write into the message,
 * wrapping JMSException in an IOException with its text.
 */
package com.dorbevel.messaging;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class BytesMessageOutputStream extends OutputStream {

	private BytesMessage message;
	
	public BytesMessageOutputStream(BytesMessage message) {
		this.message = message;
	}
	
	
	public void write(int i) throws IOException {
		try {
			// Only the low eight bits of i are written, as OutputStream requires.
			message.writeByte((byte) i);
		} catch (JMSException e) {
			throw new IOException("JMSException: "+ e.getMessage());
		}
	}


	public void write(byte[] data, int offset, int length) throws IOException {
		try {
			message.writeBytes(data, offset, length);
		} catch (JMSException e) {
			throw new IOException("JMSException: "+ e.getMessage());
		}
		
	}
	
}
