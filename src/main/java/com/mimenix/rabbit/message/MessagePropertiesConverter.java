/*
 * Converts in both directions with static methods and no state. toMessageProperties builds a fresh
 * MessageProperties from a received delivery's properties plus its envelope. fromMessageProperties
 * builds publishing properties from a MessageProperties and leaves the envelope-only fields
 * behind.
 */
package com.mimenix.rabbit.message;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.LongString;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Copies each property between the client's AMQP.BasicProperties and MessageProperties.
 */
public class MessagePropertiesConverter {

	/**
	 * Header values that arrive as LongString become Strings in the given charset.
	 */
	public static MessageProperties toMessageProperties(AMQP.BasicProperties source, Envelope envelope, String charset) {
		MessageProperties target = new MessageProperties();
		// A delivery may carry no headers; then the target keeps its empty map.
		Map<String, Object> headers = source.getHeaders();
		if (headers != null) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof LongString) {
					// Charset.forName throws for a null or unknown name, so the charset must be
					// valid whenever a LongString header arrives; other values, such as numbers,
					// are stored unchanged.
					value = new String(((LongString) value).getBytes(), Charset.forName(charset));
				}
				target.getHeaders().put(entry.getKey(), value);
			}
		}
		target.setContentType(source.getContentType());
		target.setContentEncoding(source.getContentEncoding());
		target.setDeliveryMode(source.getDeliveryMode());
		target.setPriority(source.getPriority());
		target.setCorrelationId(source.getCorrelationId());
		target.setReplyTo(source.getReplyTo());
		target.setExpiration(source.getExpiration());
		target.setMessageId(source.getMessageId());
		target.setTimestamp(source.getTimestamp());
		target.setType(source.getType());
		target.setUserId(source.getUserId());
		target.setAppId(source.getAppId());
		target.setReceivedExchange(envelope.getExchange());
		target.setReceivedRoutingKey(envelope.getRoutingKey());
		target.setDeliveryTag(envelope.getDeliveryTag());
		target.setRedelivered(envelope.isRedeliver());
		return target;
	}

	/**
	 * The charset is the content encoding where the message sets none.
	 */
	public static AMQP.BasicProperties fromMessageProperties(MessageProperties source, String charset) {
		String contentEncoding = source.getContentEncoding();
		// Example: with no content encoding and charset UTF-8 the message is published with
		// encoding UTF-8, while a message that sets its own encoding keeps it.
		return new AMQP.BasicProperties.Builder()
				.contentType(source.getContentType())
				.contentEncoding(contentEncoding != null ? contentEncoding : charset)
				.headers(source.getHeaders())
				.deliveryMode(source.getDeliveryMode())
				.priority(source.getPriority())
				.correlationId(source.getCorrelationId())
				.replyTo(source.getReplyTo())
				.expiration(source.getExpiration())
				.messageId(source.getMessageId())
				.timestamp(source.getTimestamp())
				.type(source.getType())
				.userId(source.getUserId())
				.appId(source.getAppId())
				.build();
	}
}
