/*
 * Reads two jconfig XML files: one with broker connection settings in the "rabbitmq" category and
 * one where each category describes a queue. loadConfig stores both paths and loads the broker
 * file first, then the queue file. The results sit in plain fields and a map keyed by queue name,
 * which RabbitManager reads when it starts consumers and producers.
 */
package com.mimenix.rabbit.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jconfig.Category;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;
import org.jconfig.handler.XMLFileHandler;

public class RabbitMQConfig {

	/**
	 * Both broker fields stay at their Java defaults, null and 0, until a broker file has been
	 * read.
	 */
	public String rabbitmq_url_broker;
	public int rabbitmq_timeout;
	
	
	/**
	 * Shared jconfig manager; each file is loaded under a fixed configuration name and then looked
	 * up again by that name.
	 */
	private static ConfigurationManager cm = ConfigurationManager.getInstance();
	private static Logger logger = Logger.getLogger(RabbitMQConfig.class);
	
	/**
	 * file configuration of rabbitmq config file
	 */
	private String rabbitmqConfig;
	private String messageQueueConfig; 
	private String username;
	private String password;
	private String vHost;
	private int heartbeat = 5;
	
	/**
	 * Both paths must be set before the loads, since the no-argument loaders build a File from
	 * them.
	 */
	public void loadConfig(String rabbitmqConfig, String messageQueueConfig) {
		this.rabbitmqConfig = rabbitmqConfig;
		this.messageQueueConfig = messageQueueConfig;
		
		loadRabbitMQConfig();
		loadMessageQueueConfig();
	}
	
	/**
	 * Missing keys fall back to defaults: timeout 1000, heartbeat 5, vhost "/", and fixed values
	 * for user name and password.
	 */
	public void loadRabbitMQConfig(Configuration config) {
		try 
		{
				rabbitmq_url_broker = config.getProperty("url_broker", "", "rabbitmq");
				logger.info("RabbitManager.loadConfig, rabbitmq_url_broker : " + rabbitmq_url_broker);
				rabbitmq_timeout = config.getIntProperty("timeout", 1000, "rabbitmq");
				
				username = config.getProperty("username", "guest", "rabbitmq");
				password = config.getProperty("password", "guest", "rabbitmq");
				vHost = config.getProperty("vhost", "/", "rabbitmq");
				heartbeat = config.getIntProperty("heartbeat", 5, "rabbitmq");
				
				logger.info("RabbitManager.loadConfig, rabbitmq_timeout : " + rabbitmq_timeout);
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Errors from loading the file are printed and swallowed, so the fields keep their earlier
	 * values and the done message is logged either way.
	 */
	public void loadRabbitMQConfig() {
		try {
			File file = new File(rabbitmqConfig);
			XMLFileHandler handler = new XMLFileHandler();
			handler.setFile(file);

			try {
				cm.load(handler,"rabbitMQManagerConfig");
				Configuration config = ConfigurationManager.getConfiguration("rabbitMQManagerConfig");
				loadRabbitMQConfig(config);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("ERROR LOAD CONFIG FILE: " + e.getMessage(), e);
		}
		logger.info("Load Config Files Is Done.");
	}
	
	/**
	 * Each category other than "general", matched without regard to case, describes one queue.
	 * Missing keys default to one consumer, prefetch 1, manual ack, durable, not exclusive and not
	 * auto-deleted.
	 */
	public void loadMessageQueueConfig(Configuration config) {
		
		try 
		{
			String cateNames[] = config.getCategoryNames();
			
			for(String categoryName : cateNames) {
				if(!categoryName.equalsIgnoreCase("general")) {
					Category category = config.getCategory(categoryName);
					if(category != null) {
						String queueName = category.getProperty("queue_name");
						int totalConsumers = category.getIntProperty("total_consumers", 1);
						// May be null; RabbitManager then logs an error and starts no consumers
						// for the queue.
						String messageListenerClassName = category.getProperty("message_listener");
						int prefetchCount = category.getIntProperty("prefetch_count", 1);
						boolean autoAck = category.getBooleanProperty("auto_ack", false);
						boolean exclusive = category.getBooleanProperty("exclusive", false);
						boolean durable = category.getBooleanProperty("durable", true);
						boolean auto_delete = category.getBooleanProperty("auto_delete", false);
						
						// A category without queue_name is skipped, since the map and the broker
						// both key on that name.
						if(queueName != null) {
							MessageQueueConfig queueConfig = new MessageQueueConfig(queueName, totalConsumers, 
									messageListenerClassName, prefetchCount, autoAck, durable, exclusive, auto_delete);
							// Entries are added to the map already held and never cleared, so
							// loading again or finding two categories with the same queue_name
							// keeps the entry loaded last.
							mMessageQueues.put(queueName, queueConfig);
						}
						else {
							logger.warn("can't load message queue name = null");
						}
					}
				}
			}
			
				
		}catch(Exception e)
		{
			logger.error("ERROR LOAD CONFIG FILE: " + e.getMessage(), e);
		}
		logger.info("Load Config Files Is Done.");
	}
	
	/**
	 * Like loadRabbitMQConfig, swallows load errors and leaves the queue map as it was.
	 */
	public void loadMessageQueueConfig() {
		try {
			File file = new File(messageQueueConfig);
			XMLFileHandler handler = new XMLFileHandler();
			handler.setFile(file);

			try {
				cm.load(handler,"RabbitMQMessageQueueConfig");
				Configuration config = ConfigurationManager.getConfiguration("RabbitMQMessageQueueConfig");
				
				loadMessageQueueConfig(config);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("ERROR LOAD CONFIG FILE: " + e.getMessage(), e);
		}
		logger.info("Load Config Files Is Done.");
	}
	
	private Map<String, MessageQueueConfig> mMessageQueues = new HashMap<String, MessageQueueConfig>();
	
	public Map<String, MessageQueueConfig> getMessageQueues() {
		return mMessageQueues;
	}
	
	/**
	 * Returns null for a queue not in the file; sendMessage then uses its own default flags.
	 */
	public MessageQueueConfig getMessageQueueConfig(String queueName) {
		return mMessageQueues.get(queueName);
	}

	public void setmMessageQueues(Map<String, MessageQueueConfig> mMessageQueues) {
		this.mMessageQueues = mMessageQueues;
	}
	
	public String getRabbitmq_url_broker() {
		return rabbitmq_url_broker;
	}

	public void setRabbitmq_url_broker(String rabbitmq_url_broker) {
		this.rabbitmq_url_broker = rabbitmq_url_broker;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getvHost() {
		return vHost;
	}

	public void setvHost(String vHost) {
		this.vHost = vHost;
	}

	public int getRabbitmq_timeout() {
		return rabbitmq_timeout;
	}

	public void setRabbitmq_timeout(int rabbitmq_timeout) {
		this.rabbitmq_timeout = rabbitmq_timeout;
	}

	public String getRabbitmqConfig() {
		return rabbitmqConfig;
	}

	public void setRabbitmqConfig(String rabbitmqConfig) {
		this.rabbitmqConfig = rabbitmqConfig;
	}

	public String getMessageQueueConfig() {
		return messageQueueConfig;
	}

	public void setMessageQueueConfig(String messageQueueConfig) {
		this.messageQueueConfig = messageQueueConfig;
	}

	public Map<String, MessageQueueConfig> getmMessageQueues() {
		return mMessageQueues;
	}
	
	public int getHeartbeat() {
		return heartbeat;
	}
	
	public void setHeartbeat(int heartbeat) {
		this.heartbeat = heartbeat;
	}
}
