/*
 * Runs a set of RabbitMQ consumers and keeps one cached producer per queue, all built from a
 * shared RabbitMQConfig. After loadConfig reads the files, start or init walks every configured
 * queue and starts one background thread per consumer; each thread connects and files its consumer
 * under the queue name. sendMessage reuses the cached producer for a queue, or builds a new one
 * from the broker settings and that queue's flags. stop closes every consumer and producer it
 * holds.
 */
package com.mimenix.rabbit;

import com.mimenix.rabbit.config.MessageQueueConfig;
import com.mimenix.rabbit.config.RabbitMQConfig;
import com.mimenix.rabbit.endpoint.RabbitMQConsumer;
import com.mimenix.rabbit.endpoint.RabbitMQProducer;
import com.mimenix.rabbit.message.Message;
import com.mimenix.rabbit.message.MessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class RabbitManager {

	private String url_broker = null;
	private int timeout = 5000;

	/**
	 * Cached producers keyed by queue name; sendMessage fills and replaces entries.
	 */
	ConcurrentHashMap<String, RabbitMQProducer> producers = new ConcurrentHashMap<String, RabbitMQProducer>();
	/**
	 * Consumers grouped by queue name, filled by the background threads as each consumer finishes
	 * init.
	 */
	ConcurrentHashMap<String, List<RabbitMQConsumer>> mConsumers = new ConcurrentHashMap<String, List<RabbitMQConsumer>>();
	private static Logger logger = Logger.getLogger(RabbitManager.class);
	
	/**
	 * Static, so building another RabbitManager replaces the config and listener map for every
	 * instance and for the static createMessageListener.
	 */
	private static RabbitMQConfig rabbitMQConfig;
	private static Map<String, MessageListener> mClassMessageListeners;

	public RabbitManager() {
		rabbitMQConfig = new RabbitMQConfig();
		mClassMessageListeners = new HashMap<String, MessageListener>();
	}
	
	public void loadConfig(String rabbitmqConfig, String messageQueueConfig) {
		rabbitMQConfig.loadConfig(rabbitmqConfig, messageQueueConfig);
	}

	/**
	 * Set only after init has walked a non-empty queue map, so start calls init again until that
	 * happens.
	 */
	boolean init = false;

	/**
	 * Registers listener instances by canonical class name so createMessageListener can return
	 * them in place of reflection; nulls are skipped and a later listener of the same class
	 * replaces the earlier one.
	 */
	public void setMessageListener(ArrayList<MessageListener> messageListeners) {
		for(MessageListener messageListener : messageListeners) {
			if(messageListener != null) {
				mClassMessageListeners.put(messageListener.getClass().getCanonicalName(), messageListener);
			}
		}
	}
	
	public void setMessageListener(List<MessageListener> messageListeners) {
		for(MessageListener messageListener : messageListeners) {
			if(messageListener != null) {
				mClassMessageListeners.put(messageListener.getClass().getCanonicalName(), messageListener);
			}
		}
	}
	
	/**
	 * Copies the broker URL and timeout from the loaded config before any queue is started, since
	 * the consumers read these fields.
	 */
	public void init() {
		// get connection string to rabbitmq server
		url_broker = rabbitMQConfig.getRabbitmq_url_broker();
		timeout = rabbitMQConfig.getRabbitmq_timeout();

		Map<String, MessageQueueConfig> messageQueues = rabbitMQConfig.getMessageQueues();
		// Returning here leaves init false, so a later start will try again.
		if (messageQueues == null || messageQueues.size()==0) {
			logger.warn("can't find queue message config ");
			return;
		}
		for(String name : messageQueues.keySet()) {
			MessageQueueConfig queueConfig = messageQueues.get(name);
			initMessageQueue(queueConfig);
		}

		init = true;
	}

	/**
	 * Calls init only if it has not completed, so repeated start calls do not start consumers
	 * twice.
	 */
	public void start() {
		if(!init) {
			init();
		}
	}
	
	/**
	 * Closes only consumers already registered by their threads; a thread still inside doInitQueue
	 * adds its consumer afterwards, and stop does not close it.
	 */
	public void stop() {
		for(List<RabbitMQConsumer> consumers : mConsumers.values()) {
			for(RabbitMQConsumer consumer : consumers) {
				consumer.close();
			}
		}
		for(RabbitMQProducer producer : producers.values()) {
			producer.close();
		}
	}

	private void initMessageQueue(MessageQueueConfig config) {
		if (config != null) {
			int totalConsumers = config.getTotalConsumers();
			String queueName = config.getQueueName();
			String listenerClassName = config.getMessageListenerClassName();
			
			if(listenerClassName == null || queueName == null) {
				logger.error("can't init message queue with listener class name " + listenerClassName +" , queueName = " + queueName + ", totalConsumer =" + totalConsumers);
				return;
			}
			// One consumer per count, for example total_consumers 3 gives three threads and three
			// consumers under the same queue name. A listener taken from the registered map is the
			// same instance for all of them, while reflection creates a new one each time; a null
			// listener skips that consumer only.
			for(int i = 0 ; i < totalConsumers; i++) {
				MessageListener messageListener = createMessageListener(listenerClassName);
				
				if(messageListener!= null) {
					initQueue(queueName, config.getPrefetchCount(), 
							config.isAutoAck(), config.isDurable(), config.isExclusive(), config.isAutoDelete(),
							messageListener); 
				}
			}
		}
		else {
			logger.warn("can't init queue message with conifg is null");
		}
	}

	
	/**
	 * Returns at once; connection errors surface only in the log from the worker thread, never to
	 * the caller.
	 */
	public void initQueue(final String queueName, final int prefetchCount, final boolean autoAck, final boolean durable, 
			final boolean exclusive, final boolean autoDelete, final MessageListener msgListener) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					doInitQueue(queueName, prefetchCount, autoAck, durable, exclusive, autoDelete, msgListener);
				} catch (IOException e) {
					logger.error("error in try init queue " + queueName, e);
				} catch (InterruptedException e) {
					logger.error("error in try init queue " + queueName, e);
				}
			}
		});
		
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
	
	/**
	 * Connects the consumer before registering it, so a failing init throws and nothing is added
	 * to mConsumers.
	 */
	public void doInitQueue(final String queueName, final int prefetchCount, final boolean autoAck, final boolean durable, 
			final boolean exclusive, final boolean autoDelete, final MessageListener msgListener) throws IOException, InterruptedException { 
		logger.info("STARTING BIND PROCESS TO LISTEN QUEUE: " + queueName);
		
		RabbitMQConsumer consumer = new RabbitMQConsumer(url_broker, queueName,
				timeout, msgListener, prefetchCount, autoAck, durable, exclusive, autoDelete, 
				rabbitMQConfig.getUsername(), rabbitMQConfig.getPassword(), rabbitMQConfig.getvHost(), rabbitMQConfig.getHeartbeat());
		consumer.init();
		
		// The read, add and put form one compound step on a plain ArrayList, so the lock keeps
		// concurrent threads for the same queue from losing each other's consumers.
		synchronized (mConsumers) {
			List<RabbitMQConsumer> consumers = mConsumers.get(queueName);
			if (consumers == null) {
				consumers = new ArrayList<RabbitMQConsumer>();
			}
			consumers.add(consumer);
			mConsumers.put(queueName, consumers);
		}
	}

	public static Message createMessage() {
		Message message = new Message();
		message.setBody("");

		return message;
	}

	/**
	 * Returns null for a queue with no consumer registered yet, including while its threads are
	 * still connecting.
	 */
	public List<RabbitMQConsumer> getConsumers(String queueName) {
		return mConsumers.get(queueName);
	}

	public Map<String, List<RabbitMQConsumer>> getAllConsumers() {
		return mConsumers;
	}

	/**
	 * this function is used to send message to a queue
	 * 
	 * @param queueName
	 * @param message
	 * @throws IOException
	 */
	public void sendMessage(String queueName, Message message)
			throws IOException {
		// Builds a new producer when none is cached or its connection check fails.
		RabbitMQProducer producer = producers.get(queueName);
		if (producer == null || !producer.checkConnection()) {
			boolean durable = true;
			boolean exclusive = false;
			boolean autoDelete = false;
			
			// A queue missing from the config is declared with the defaults above: durable, not
			// exclusive, not auto-deleted.
			MessageQueueConfig queueConfig = rabbitMQConfig.getMessageQueueConfig(queueName);
			if(queueConfig != null) {
				durable = queueConfig.isDurable();
				exclusive = queueConfig.isExclusive();
				autoDelete = queueConfig.isAutoDelete();
			}
			
			producer = new RabbitMQProducer(url_broker, queueName, timeout,
					durable , exclusive, autoDelete, rabbitMQConfig.getUsername(),
					rabbitMQConfig.getPassword(), rabbitMQConfig.getvHost(), rabbitMQConfig.getHeartbeat());
			producer.init();
		}

		// Caches the producer before sending, so the next call for this queue reuses it.
		if (producer != null) {
			producers.put(queueName, producer);
			producer.sendMessage(message, queueName);
		}
	}

	/**
	 * Looks in the registered map first; otherwise loads the class by name and calls its
	 * no-argument constructor. Any failure, such as an unknown class or a missing constructor, is
	 * logged and null is returned.
	 */
	public static MessageListener createMessageListener(String className) {
		MessageListener messageListener = mClassMessageListeners.get(className);
		
		if(messageListener != null) {
			logger.info("get message listener " + className + " from map ");
			return messageListener;
		}
		
		logger.info("try get message listener from file config");
		try {
			Class mClass = Class.forName(className);
			return (MessageListener) mClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("error create instance of message listener with className = " + className, e);
			return null;
		}

	}

	public String getUrl_broker() {
		return url_broker;
	}

	public void setUrl_broker(String url_broker) {
		this.url_broker = url_broker;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public ConcurrentHashMap<String, RabbitMQProducer> getProducers() {
		return producers;
	}

	public void setProducers(
			ConcurrentHashMap<String, RabbitMQProducer> producers) {
		this.producers = producers;
	}


	
}
