/*
 * Wraps each delivery from one queue in a Message, hands it to the listener and then acks it
 * unless auto-ack is on. init builds on the endpoint's connect-and-declare loop, then sets the
 * prefetch limit and registers this object as the consumer. It retries on a new round until this
 * succeeds or the shared volatile closed flag is set. A broker shutdown calls reload, which runs
 * this class's init again, and every round can replace the inherited channel that handleDelivery
 * acks on.
 */
package com.mimenix.rabbit.endpoint;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.mimenix.rabbit.message.Message;
import com.mimenix.rabbit.message.MessageListener;
import com.mimenix.rabbit.message.MessagePropertiesConverter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RabbitMQConsumer extends RabbitMQEndPoint implements Consumer {

    private MessageListener listener;
    private static Logger logger = Logger.getLogger(RabbitMQConsumer.class);
    /**
     * This field hides the endpoint's field of the same name, and it is the one init passes to
     * basicQos: with 1 the broker holds back further deliveries while one is still unacked.
     */
    private int prefetchCount = 1;
 
    /**
     * With false, handleDelivery acks each message after the listener returns; with true the
     * broker counts a message as acked once it is sent.
     */
    private boolean autoAck = false;
    public RabbitMQConsumer(String url_broker, String queueName, int timeout,
                            MessageListener listener, int prefetchCount, boolean autoAck,
                            //channel to declare queue
                            boolean durable,boolean exclusive,boolean autoDelete,
                            String userName,String password,String vHost,int heartbeat)
            throws IOException {
        // The super constructor only stores settings, so nothing touches the network until init
        // runs.
        super(url_broker, queueName, timeout,durable,exclusive,autoDelete,
              userName, password, vHost, heartbeat);
        this.listener = listener;
        this.prefetchCount = prefetchCount;
        this.autoAck = autoAck;
    }
 
    @Override
    public void init() {
        // Blocks until a connection and channel exist and the consumer is registered: a failed
        // basicQos or basicConsume is logged and tried again on a fresh channel, until close().
        boolean isConsuming = false;
        // closed is read once per round, so a close() from another thread stops retrying after the
        // current attempt, though super.init itself blocks until some broker connects.
        while (!isConsuming && !closed) {
            super.init();
            try {
                channel.basicQos(prefetchCount);
                // Passing this makes the client call handleDelivery and the other handle methods
                // on its own dispatch thread.
                channel.basicConsume(queueName, autoAck, this);
                isConsuming = true;
            } catch (IOException e) {
                logger.error("error in try declare channel of queue " + queueName, e);
            } catch (ShutdownSignalException e) {
                logger.error("error in try declare channel of queue " + queueName, e);
            }
        }
    }
 
    // ///////////////// Implement Consumer ///////////////////////////////////
    public void handleConsumeOk(String consumerTag) {
        logger.info("Consumer " + consumerTag + " registered");
    }
 
    public void handleDelivery(String consumerTag, Envelope env,
                               AMQP.BasicProperties basicProperties,
                               byte[] body) throws IOException {
        // With no listener the delivery is dropped without an ack, so in manual-ack mode it stays
        // unacked on the broker and counts against the prefetch limit.
        if (listener != null) {
            Message message = new Message(body, MessagePropertiesConverter
                    .toMessageProperties(basicProperties, env, "utf-8"));
            listener.onMessage(message);
            // The ack comes after onMessage, so if the listener throws, no ack is sent. Passing
            // false acks only this one delivery tag.
            if(!autoAck)
                channel.basicAck(env.getDeliveryTag(), false);
        }
    }
 
    /**
     * Cancel and recover notices are ignored, so a broker-side cancel is neither logged nor
     * followed by re-registration.
     */
    public void handleCancel(String consumerTag) {
    }
 
    public void handleCancelOk(String consumerTag) {
    }
 
    public void handleRecoverOk(String consumerTag) {
    }
 
    /**
     * Reconnects, redeclares the queue and re-registers this consumer. This runs on the client's
     * thread, which blocks while init retries, and errors are caught so none reach the client.
     * A shutdown that close() caused reloads nothing.
     */
    public void handleShutdownSignal(String consumerTag,
            ShutdownSignalException signal) {
       if (closed) {
           return;
       }
       try{
        logger.error("SHUTDOWN SIGNAL FROM RABBIT MQ: " + signal.getMessage());
        logger.error("Starting to Recover Consumer...");            
            // reload calls init through dynamic dispatch, so the overridden init runs and redoes
            // basicQos and basicConsume as well as the reconnect.
            reload();
       }
       catch(Exception ex){
           logger.error("ERROR Recover Consumer Failed: " + ex.getMessage(),ex);
       }
    }
 
    public MessageListener getListener() {
        return listener;
    }
 
    /**
     * The new listener is used from the next delivery on; setting null makes later deliveries go
     * unhandled and, in manual-ack mode, unacked.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
 
}
