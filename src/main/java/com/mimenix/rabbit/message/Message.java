/*
 * Pairs a raw byte body with its properties; getBody hands back the stored array itself, so
 * writing into it changes the message.
 */
package com.mimenix.rabbit.message;

import java.nio.charset.Charset;

/**
 * A message body with its properties. A new message carries empty properties, so it can be sent
 * as it is.
 */
public class Message {

	private byte[] body;
	private MessageProperties messageProperties;

	public Message() {
		this(new byte[0], new MessageProperties());
	}

	public Message(byte[] body, MessageProperties messageProperties) {
		this.body = body;
		this.messageProperties = messageProperties;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * Keeps the text's UTF-8 bytes.
	 */
	public void setBody(String body) {
		// A null text throws NullPointerException here.
		this.body = body.getBytes(Charset.forName("UTF-8"));
	}

	public MessageProperties getMessageProperties() {
		return messageProperties;
	}
}
