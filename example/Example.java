/*
 * Builds a listener whose latch starts at the number of command-line words, loads broker and queue
 * settings into a RabbitManager, registers the listener and starts the manager, then sends every
 * word to example_queue. The main thread waits for the latch, pauses, and only then stops the
 * manager.
 */
import com.mimenix.rabbit.RabbitManager;
import com.mimenix.rabbit.message.Message;
import com.mimenix.rabbit.message.MessageListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each command-line word to example_queue and prints each body that its listener receives.
 * Run it from the example folder, which holds the two settings files.
 */
public class Example implements MessageListener {

	/**
	 * Counted down once per delivery; with no arguments it starts at zero, so the await returns at
	 * once.
	 */
	private final CountDownLatch received;

	public Example(int expected) {
		received = new CountDownLatch(expected);
	}

	@Override
	public void onMessage(Message message) {
		System.out.println("received: " + new String(message.getBody(), Charset.forName("UTF-8")));
		received.countDown();
	}

	public static void main(String[] args) throws Exception {
		Example listener = new Example(args.length);
		RabbitManager manager = new RabbitManager();
		manager.loadConfig("rabbitmq.xml", "queues.xml");
		List<MessageListener> listeners = new ArrayList<MessageListener>();
		listeners.add(listener);
		manager.setMessageListener(listeners);
		manager.start();

		for (String word : args) {
			Message message = RabbitManager.createMessage();
			message.setBody(word);
			manager.sendMessage("example_queue", message);
		}
		// Returns false after thirty seconds if deliveries are missing, but the result is ignored
		// and shutdown goes ahead anyway.
		listener.received.await(30, TimeUnit.SECONDS);
		// stop() doesn't wait for the ack that follows onMessage
		Thread.sleep(500);
		manager.stop();
	}
}
