/*
 * Plain mutable bean: the converter fills every field from a delivery, and reads only the sendable
 * ones back when publishing, so the four received fields never travel on an outgoing message.
 */
package com.mimenix.rabbit.message;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The AMQP basic properties of a message, and what the envelope tells of a received one: its
 * exchange, routing key, delivery tag and redelivered flag.
 */
public class MessageProperties {

	private String contentType;
	private String contentEncoding;
	/**
	 * Starts as an empty map rather than null, so callers can put headers straight away, as the
	 * test does with origin; setHeaders may still replace it with null.
	 */
	private Map<String, Object> headers = new HashMap<String, Object>();
	/**
	 * Integer rather than int so that an unset value stays null and reaches the client's
	 * properties builder as unset; priority follows the same rule.
	 */
	private Integer deliveryMode;
	private Integer priority;
	private String correlationId;
	private String replyTo;
	private String expiration;
	private String messageId;
	/**
	 * Held by reference, so the getter returns the same Date object that was set.
	 */
	private Date timestamp;
	private String type;
	private String userId;
	private String appId;
	private String receivedExchange;
	private String receivedRoutingKey;
	/**
	 * Zero on a message made for sending; only a delivery sets it, from its envelope.
	 */
	private long deliveryTag;
	/**
	 * False unless copied from a delivery's envelope.
	 */
	private boolean redelivered;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}

	public Integer getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(Integer deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getReceivedExchange() {
		return receivedExchange;
	}

	public void setReceivedExchange(String receivedExchange) {
		this.receivedExchange = receivedExchange;
	}

	public String getReceivedRoutingKey() {
		return receivedRoutingKey;
	}

	public void setReceivedRoutingKey(String receivedRoutingKey) {
		this.receivedRoutingKey = receivedRoutingKey;
	}

	public long getDeliveryTag() {
		return deliveryTag;
	}

	public void setDeliveryTag(long deliveryTag) {
		this.deliveryTag = deliveryTag;
	}

	public boolean isRedelivered() {
		return redelivered;
	}

	public void setRedelivered(boolean redelivered) {
		this.redelivered = redelivered;
	}
}
