/*
 * Holds the settings and the live connection and channel for one queue, which a consumer and a
 * producer subclass share. init makes a new ConnectionFactory and calls checkConnection about once
 * a second until some broker in the list accepts, then declareChannel declares the queue.
 * checkConnection tries the broker URIs in order and keeps the first that gives an open connection
 * and channel. If a connection is already open, it keeps that connection and the channel with it.
 * close sets the volatile closed flag, which subclasses read, and then releases the channel and
 * the connection.
 */
package com.mimenix.rabbit.endpoint;

import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class RabbitMQEndPoint {

    /**
     * Replaced on every init, so checkConnection sets the credentials, vhost, heartbeat and URI on
     * it again each time.
     */
    protected ConnectionFactory factory;
    protected Channel channel;
    protected Connection connection;
    /**
     * Milliseconds, as ConnectionFactory.setConnectionTimeout takes them. The constructor
     * overwrites the default of 5000.
     */
    protected int connectionTimeout = 5000;
    protected String queueName;
    /**
     * May hold several broker URIs separated by semicolons, commas or whitespace; see
     * extractRabbitmqUriBroker.
     */
    protected String url_broker ;
    protected boolean durable = true;
    protected boolean exclusive = false;
    protected boolean autoDelete = false;
    protected int prefetchCount = 1;
    /**
     * Heartbeat interval in seconds, requested from the broker through setRequestedHeartbeat.
     */
    protected int heart_beat = 8;
    /**
     * While null, the queue is declared with no extra arguments.
     */
    protected HashMap<String, Object> queueProperties = null;
    /**
     * Passed to basicPublish by the producer, which uses a queue name as the routing key.
     */
    protected String exchange = "";
    /**
     * volatile so that a close() on one thread is seen by the consumer's retry loop and shutdown
     * handler on others.
     */
    protected volatile boolean closed = false;
    private String username;

    private String password;

    private String vHost;

    private static Logger logger = Logger.getLogger(RabbitMQEndPoint.class);

    /**
     * Only stores the values; init opens the connection.
     */
    public RabbitMQEndPoint(String url_broker, String queueName, int timeout,
                            boolean durable, boolean exclusive, boolean autoDelete,
                            String username, String password, String vHost, int heartbeat) {
        this.durable = durable;
        this.exclusive = exclusive;
        this.autoDelete = autoDelete;
        this.url_broker = url_broker;
        this.queueName = queueName;
        this.connectionTimeout = timeout;
        this.username = username;
        this.password = password;
        this.vHost = vHost;
        this.heart_beat = heartbeat;
    }

    public void init() {
        factory = new ConnectionFactory();
        factory.setConnectionTimeout(this.connectionTimeout);
        boolean isConnected = false;
        // The only way out is a successful connection; an interrupt just cuts the current
        // one-second sleep short, and the sleep also runs once after success before the queue is
        // declared.
        while (!isConnected) {
            isConnected = checkConnection();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {

            }
        }
        // Declares the queue on the channel that checkConnection created or kept, first opening a
        // new channel if that one is closed.
        declareChannel();
    }

    public void reload() {
        // A subclass that overrides init gets its own version run here.
        init();
    }

    public boolean checkConnection() {
        boolean retval = false;
        ArrayList<String> uriBrokers = extractRabbitmqUriBroker(this.url_broker);

        // A new connection is opened only when there is none or it is closed; an open connection
        // is kept even if its channel has closed, and declareChannel deals with that.
        if ((this.connection == null) || (!this.connection.isOpen())) {
            for (String broker : uriBrokers) {
                try {
                    logger.error("RabbitMQ Connection is unavailable, Retry connect to broker: " + broker);
                    logger.info("try log in with username=" + username
                                + ", password=***" + ",vhost=" + vHost
                                + ",url=" + broker + "heartbeat=" + heart_beat);
                    // Null settings are left as the new factory's defaults.
                    if (this.username != null) {
                        this.factory.setUsername(this.username);
                    }
                    if (this.password != null) {
                        this.factory.setPassword(this.password);
                    }
                    if (this.vHost !=  null) {
                        this.factory.setVirtualHost(this.vHost);
                    }
                    this.factory.setRequestedHeartbeat(heart_beat);
                    // setUri comes after the calls above, so a username, password or vhost carried
                    // in the URI replaces the values set here.
                    this.factory.setUri(broker);
                    this.connection = this.factory.newConnection();
                    // Returns on the first broker that works; the brokers after it are not tried.
                    if ((this.connection != null) && (this.connection.isOpen())) {
                        logger.info("RabbitMQ Connected.......");
                        this.channel  = this.connection.createChannel();
                        logger.info("Created Channel OK.......");
                        retval = true;
                        return retval;
                    }
                }
                catch (Exception ex) {
                    logger.info("error in try connect to broker", ex);
                    // a connection whose channel failed is not kept open behind the next broker's
                    closeConnection();
                }
            }
            // Reached only after every broker failed; init then sleeps and walks the whole list
            // again.
            return retval;
        }
        else {
            retval = true;
            logger.info("RabbitMQ is running well...");
        }
        return retval;

    }

    public ArrayList<String> extractRabbitmqUriBroker(String uri) {
        ArrayList<String> retval = new ArrayList<String>();
        String[] uri_array = uri.split("[;,\\s]+");
        for (String broker : uri_array) {
            retval.add(broker);
        }
        return retval;
    }

    public boolean declareChannel() {
        try {
            logger.info("Channel is NULL :  " + String.valueOf(channel == null));
            logger.info("Channel is Open :  " + String.valueOf(channel != null && channel.isOpen()));
            // if channel is null or closed, create a new channel
            if ((channel != null) && (channel.isOpen())) {
                channel.queueDeclare(queueName, durable, exclusive, autoDelete, queueProperties);
            }
            else {
                logger.debug("Channel is null or is not open, why???");
                // connection is open here when called from init, because checkConnection returned
                // true just before.
                channel = connection.createChannel();
                channel.queueDeclare(queueName, durable, exclusive, autoDelete, queueProperties);
                logger.debug("Redeclare Channel and Queue is Ok... ");
            }

            return true;

        }
        catch (IOException ex) {
            // The error is logged and false returned instead of thrown, so the caller goes on
            // either way.
            logger.error("ERROR WHEN DECLARE CHANNEL OR DECLARE CONSUMMER : "
                         + ex, ex);
            return false;
        }

    }

    /**
     * Returns true when there was nothing open to close, and false only when close threw.
     */
    public boolean closeConnection() {
        if ((connection != null) && (connection.isOpen())) {
            try {
                connection.close();
                return true;
            }
            catch (ShutdownSignalException e1) {
                // do nothing here
            }
            catch (IOException ex) {
                logger.error("CONNECTION IS CLOSED, EXCEPTION HERE", ex);
            }
            return false;
        }

        return true;
    }

    /**
     * Same contract as closeConnection, for the channel.
     */
    public boolean closeChannel() {
        if ((channel != null) && (channel.isOpen())) {
            try {
                channel.close();
                return true;
            }
            catch (ShutdownSignalException e1) {
                // do nothing here
            }
            catch (IOException ex) {
                logger.error("CHANNEL IS CLOSED, EXCEPTION HERE", ex);
            }
            return false;
        }
        return true;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Runs only if and when the garbage collector finalizes the object, and unlike close it does
     * not set closed.
     */
    @Override
    public void finalize() {
        logger.info("RabbitManager is closing Channels, Connections to RabbitMQ Server...");
        closeChannel();
        closeConnection();
        logger.info("RabbitManager is closed reources to RabbitMQ Server OK!");
    }

    /**
     * Closes the channel first, then the connection that owns it.
     * A consumer closed here stays closed.
     */
    public void close() {
        // The flag is set before the channel closes, so the shutdown signal this close causes
        // finds closed already true in the consumer's handler.
        closed = true;
        logger.info("RabbitManager is closing Channels, Connections to RabbitMQ Server...");
        closeChannel();
        closeConnection();
        logger.info("RabbitManager is closed reources to RabbitMQ Server OK!");
    }

}
