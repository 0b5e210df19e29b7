/*
 * Publishes Message objects on the endpoint's shared channel, converting their properties to AMQP
 * properties with UTF-8 as the encoding. The channel is null until init has run, so init must come
 * first. The producer never reconnects by itself; after a broker shutdown a caller must use
 * reload.
 */
package com.mimenix.rabbit.endpoint;

import com.mimenix.rabbit.message.Message;
import com.mimenix.rabbit.message.MessagePropertiesConverter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RabbitMQProducer extends RabbitMQEndPoint {

    private static Logger logger = Logger.getLogger(RabbitMQProducer.class);

    public RabbitMQProducer(String url_broker, String queueName, int timeout,
                            boolean durable, boolean exclusive, boolean autoDelete,
                            String username, String password, String vHost, int heartbeat)
            throws IOException {
        super(url_broker, queueName, timeout, durable, exclusive, autoDelete,
              username, password, vHost, heartbeat);
    }

    /**
     * Routes by this endpoint's queue name. An IOException from basicPublish reaches the caller;
     * otherwise the result is always true.
     */
    public boolean sendMessage(Message message) throws IOException {
        channel.basicPublish(exchange, queueName,
                             MessagePropertiesConverter.fromMessageProperties(
                                     message.getMessageProperties(), "utf-8"),
                             message.getBody());
        return true;
    }

    /**
     * The parameter hides the field, so the message goes to the named queue, which this method
     * does not declare.
     */
    public boolean sendMessage(Message message, String queueName) throws IOException {
        channel.basicPublish(exchange, queueName,
                             MessagePropertiesConverter.fromMessageProperties(
                                     message.getMessageProperties(), "utf-8"),
                             message.getBody());
        return true;
    }
}
