/*
 * Callback that receives each delivered Message from the consumer.
 */
package com.mimenix.rabbit.message;

public interface MessageListener {
 
    void onMessage(Message message);
 
}
