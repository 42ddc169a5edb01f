/*
 * Checks TimedMessageQueue directly, with two slots and a life of three ticks.
 */
package dortador;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimedMessageQueueTest {
	@Test
	public void aFullQueueDropsTheOldestAndKeepsOrderUntilCleared() {
		TimedMessageQueue queue = new TimedMessageQueue(2, 3);
		queue.add("a");
		queue.add("b");
		queue.add("c");
		assertArrayEquals(new String[] {"b", "c"}, queue.getAll());
		assertEquals(2, queue.nbrItemsInQueue());
		queue.clear();
		assertEquals(0, queue.getAll().length);
	}

	@Test
	public void aMessageIsGoneAfterItsTicks() {
		TimedMessageQueue queue = new TimedMessageQueue(2, 3);
		// Trace: "a" ages 1, 2, 3 and expires on the third tick, while "b" reaches only 2; the
		// fourth tick brings "b" to 3 and empties the queue.
		queue.add("a");
		queue.tick();
		queue.add("b");
		queue.tick();
		queue.tick();
		assertArrayEquals(new String[] {"b"}, queue.getAll());
		assertEquals("b", queue.messages[0]);
		queue.tick();
		assertEquals(0, queue.nbrItemsInQueue());
	}
}
