/*
 * Holds one queue's settings in fields set only by the constructor; there are no setters, so a
 * built config never changes after it is read.
 */
package com.mimenix.rabbit.config;

/**
 * Settings of one queue, as RabbitMQConfig reads them from its category in the queues file.
 */
public class MessageQueueConfig {

	private String queueName;
	/**
	 * The test expects 1 when the category gives no total_consumers.
	 */
	private int totalConsumers;
	/**
	 * May be null when the category names no listener class, as the test's plain_queue shows.
	 */
	private String messageListenerClassName;
	private int prefetchCount;
	private boolean autoAck;
	private boolean durable;
	private boolean exclusive;
	private boolean autoDelete;

	/**
	 * Two ints and four booleans are positional, so swapping any two of the same type still
	 * compiles and silently changes the queue's behaviour.
	 */
	public MessageQueueConfig(String queueName, int totalConsumers, String messageListenerClassName,
			int prefetchCount, boolean autoAck, boolean durable, boolean exclusive, boolean autoDelete) {
		this.queueName = queueName;
		this.totalConsumers = totalConsumers;
		this.messageListenerClassName = messageListenerClassName;
		this.prefetchCount = prefetchCount;
		this.autoAck = autoAck;
		this.durable = durable;
		this.exclusive = exclusive;
		this.autoDelete = autoDelete;
	}

	public String getQueueName() {
		return queueName;
	}

	public int getTotalConsumers() {
		return totalConsumers;
	}

	public String getMessageListenerClassName() {
		return messageListenerClassName;
	}

	public int getPrefetchCount() {
		return prefetchCount;
	}

	public boolean isAutoAck() {
		return autoAck;
	}

	public boolean isDurable() {
		return durable;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isAutoDelete() {
		return autoDelete;
	}
}
