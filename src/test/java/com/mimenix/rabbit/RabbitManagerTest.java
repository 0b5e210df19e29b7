/*
 * Integration tests that drive RabbitManager against a live broker. Each test writes broker and
 * queue settings as XML into temporary files, starts the manager with a Collector, and checks what
 * lands in the static received queue. setUp clears that queue and opens a connection of the test's
 * own; tearDown stops the manager, reopens that connection if the broker closed it, and deletes
 * every queue registered through queue. All Collectors share one static queue, so tests must not
 * run in parallel.
 */
package com.mimenix.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimenix.rabbit.config.MessageQueueConfig;
import com.mimenix.rabbit.config.RabbitMQConfig;
import com.mimenix.rabbit.message.Message;
import com.mimenix.rabbit.message.MessageListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the RabbitMQ broker on localhost:5672, user guest.
 */
public class RabbitManagerTest {

	/**
	 * Static so that every Collector instance the manager delivers to writes into the one queue
	 * the test polls; a LinkedBlockingQueue also lets receive wait with a timeout.
	 */
	private static final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	public static class Collector implements MessageListener {
		@Override
		public void onMessage(Message message) {
			received.add(message);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RabbitManager manager = new RabbitManager();
	private List<String> queues = new ArrayList<String>();
	/**
	 * Connection apart from the manager, used to publish, hold consumers and delete queues
	 * directly.
	 */
	private Connection own;

	@Before
	public void setUp() throws Exception {
		received.clear();
		own = new ConnectionFactory().newConnection();
	}

	@After
	public void tearDown() throws Exception {
		manager.stop();
		// The recovery test has the broker close its connections, this one included, so it is
		// reopened before cleanup.
		if (!own.isOpen()) {
			own = new ConnectionFactory().newConnection();
		}
		for (String queue : queues) {
			own.createChannel().queueDelete(queue);
		}
		own.close();
	}

	@Test
	public void loadConfigReadsBrokerAndQueuesWithDefaults() throws Exception {
		RabbitMQConfig config = new RabbitMQConfig();
		// Four queue categories are written, yet the assertions expect only plain_queue and
		// full_queue to count as queues; neither general nor the category without a queue_name is
		// among them.
		config.loadConfig(write(category("rabbitmq", "url_broker", "amqp://localhost:5672", "username", "user")),
				write(category("general", "queue_name", "general_queue", "message_listener", "Listener")
						+ category("unnamed", "message_listener", "Listener")
						+ category("plain", "queue_name", "plain_queue")
						+ category("full", "queue_name", "full_queue", "message_listener", "Listener",
								"total_consumers", "3", "prefetch_count", "7", "auto_ack", "true",
								"durable", "false", "exclusive", "true", "auto_delete", "true")));

		assertEquals("amqp://localhost:5672", config.getRabbitmq_url_broker());
		// Settings left out of the file are expected to take defaults: timeout 1000, password
		// guest, vhost /, heartbeat 5.
		assertEquals(1000, config.getRabbitmq_timeout());
		assertEquals("user", config.getUsername());
		assertEquals("guest", config.getPassword());
		assertEquals("/", config.getvHost());
		assertEquals(5, config.getHeartbeat());
		assertEquals(2, config.getMessageQueues().size());

		MessageQueueConfig plain = config.getMessageQueueConfig("plain_queue");
		assertNull(plain.getMessageListenerClassName());
		assertEquals(1, plain.getTotalConsumers());
		assertEquals(1, plain.getPrefetchCount());
		assertFalse(plain.isAutoAck() || plain.isExclusive() || plain.isAutoDelete());
		assertTrue(plain.isDurable());

		MessageQueueConfig full = config.getMessageQueueConfig("full_queue");
		assertEquals("Listener", full.getMessageListenerClassName());
		assertEquals(3, full.getTotalConsumers());
		assertEquals(7, full.getPrefetchCount());
		assertTrue(full.isAutoAck() && full.isExclusive() && full.isAutoDelete());
		assertFalse(full.isDurable());
	}

	@Test
	public void registeredListenerReceivesWhatIsSentAndAcksIt() throws Exception {
		// getCanonicalName gives the nested class's name with a dot,
		// com.mimenix.rabbit.RabbitManagerTest.Collector.
		start("amqp://localhost:5672", queue("test_receive", Collector.class.getCanonicalName()));
		Message message = RabbitManager.createMessage();
		message.setBody("hello");
		message.getMessageProperties().setContentType("text/plain");
		message.getMessageProperties().getHeaders().put("origin", "test");
		manager.sendMessage("test_receive", message);
		// Sent right away, so a second message is already queued for the prefetch check below.
		send("test_receive", "next");

		Message delivery = receive();
		assertEquals("hello", new String(delivery.getBody(), "UTF-8"));
		assertEquals("text/plain", delivery.getMessageProperties().getContentType());
		assertEquals("test", delivery.getMessageProperties().getHeaders().get("origin"));
		assertEquals("test_receive", delivery.getMessageProperties().getReceivedRoutingKey());
		// with prefetch 1 the next message comes only once the first is acked
		assertEquals("next", new String(receive().getBody(), "UTF-8"));
	}

	@Test
	public void consumerRefusedByTheBrokerTriesAgainUntilItConsumes() throws Exception {
		Channel holder = own.createChannel();
		holder.queueDeclare("test_held", true, false, false, null);
		// The fifth argument makes this an exclusive consumer on the test's own channel.
		String tag = holder.basicConsume("test_held", false, "", false, true, null, new DefaultConsumer(holder));
		start("amqp://localhost:5672", queue("test_held", Collector.class.getCanonicalName()));
		// the exclusive consumer refuses ours until it is cancelled
		Thread.sleep(3000);
		holder.basicCancel(tag);
		send("test_held", "free");
		assertEquals("free", new String(receive().getBody(), "UTF-8"));
	}

	@Test
	public void listenerNamedInSettingsIsMadeAndQueuesWithoutOneStartNoConsumer() throws Exception {
		// getName gives the binary name with $, the form Class.forName accepts; test_missing names
		// a class that does not exist and test_none names none, and neither should get consumers.
		start("amqp://localhost:5672", queue("test_reflected", Collector.class.getName())
				+ category("missing", "queue_name", "test_missing", "message_listener", "com.mimenix.rabbit.NoSuchListener")
				+ category("none", "queue_name", "test_none"));
		send("test_reflected", "made");

		assertEquals("made", new String(receive().getBody(), "UTF-8"));
		assertNull(manager.getConsumers("test_missing"));
		assertNull(manager.getConsumers("test_none"));
	}

	@Test
	public void consumersRecoverWhenTheBrokerClosesTheirConnections() throws Exception {
		start("amqp://localhost:5672", queue("test_recover", Collector.class.getCanonicalName()));
		send("test_recover", "before");
		receive();

		Process process = new ProcessBuilder("rabbitmqctl", "close_all_connections", "test").inheritIO().start();
		// Needs rabbitmqctl on the path with rights over the broker; exit code 0 means the command
		// succeeded.
		assertEquals(0, process.waitFor());
		// lets the producer see that its connection is gone, so sendMessage connects it again
		Thread.sleep(1000);
		send("test_recover", "after");
		assertEquals("after", new String(receive().getBody(), "UTF-8"));
	}

	// without fail-over the producer would retry the first address forever
	@Test(timeout = 60000)
	public void failsOverToTheNextBrokerAddress() throws Exception {
		// Nothing listens on port 1, so sending succeeds only by moving on to the second address.
		start("amqp://localhost:1;amqp://localhost:5672", queue("test_failover", Collector.class.getCanonicalName()));
		send("test_failover", "over");
		assertEquals("over", new String(receive().getBody(), "UTF-8"));
	}

	@Test
	public void stoppedConsumersLeaveMessagesInTheQueue() throws Exception {
		start("amqp://localhost:5672", queue("test_stop", Collector.class.getCanonicalName()));
		// Polls up to thirty seconds, 300 tries of 100 ms, because consumers may appear only after
		// start returns.
		for (int i = 0; i < 300 && manager.getConsumers("test_stop") == null; i++) {
			Thread.sleep(100);
		}
		manager.stop();
		// the shutdown signal that closing fires on the client's thread
		manager.getConsumers("test_stop").get(0).handleShutdownSignal("stopped", new ShutdownSignalException(false, true, null, null));

		own.createChannel().basicPublish("", "test_stop", null, "unconsumed".getBytes("UTF-8"));
		// a closed consumer that reloaded itself would take the message within these seconds
		Thread.sleep(3000);
		// A count of 1 shows that no consumer took the message after stop.
		assertEquals(1, own.createChannel().queueDeclarePassive("test_stop").getMessageCount());
	}

	/**
	 * Broker settings give only url_broker, leaving the rest to defaults, and the same Collector
	 * is registered for every queue.
	 */
	private void start(String url_broker, String queueCategories) throws Exception {
		manager.loadConfig(write(category("rabbitmq", "url_broker", url_broker)), write(queueCategories));
		manager.setMessageListener(Arrays.<MessageListener>asList(new Collector()));
		manager.start();
	}

	private void send(String queueName, String body) throws Exception {
		Message message = RabbitManager.createMessage();
		message.setBody(body);
		manager.sendMessage(queueName, message);
	}

	private Message receive() throws InterruptedException {
		Message message = received.poll(30, TimeUnit.SECONDS);
		assertNotNull("no message received", message);
		return message;
	}

	private String queue(String queueName, String listener) {
		queues.add(queueName);
		return category(queueName, "queue_name", queueName, "message_listener", listener);
	}

	/**
	 * Reads the varargs as name, value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException; values are inserted unescaped, so they must hold no quotes
	 * or angle brackets.
	 */
	private static String category(String name, String... properties) {
		StringBuilder xml = new StringBuilder("<category name=\"" + name + "\">");
		for (int i = 0; i < properties.length; i += 2) {
			xml.append("<property name=\"" + properties[i] + "\" value=\"" + properties[i + 1] + "\"/>");
		}
		return xml.append("</category>").toString();
	}

	/**
	 * Wraps the categories in a properties root and returns the file's path; the TemporaryFolder
	 * rule deletes the file after the test.
	 */
	private String write(String categories) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), ("<properties>" + categories + "</properties>").getBytes("UTF-8"));
		return file.getPath();
	}
}
