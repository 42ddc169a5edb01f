package dortador;

/**
 * Holds at most a fixed number of messages, oldest first; a new message into a full queue pushes
 * the oldest out, and a message is gone after its number of ticks.
 */
class TimedMessageQueue {
	String[] messages;
	int[] age;
	int count;
	int ticks;

	public TimedMessageQueue(int size, int ticks) {
		messages = new String[size];
		age = new int[size];
		this.ticks = ticks;
		clear();
	}

	public synchronized void add(String message) {
		if (count == messages.length) removeOldest();
		messages[count] = message;
		age[count++] = 0;
	}

	public synchronized void tick() {
		for (int i = 0; i < count; i++) age[i]++;
		// All age alike, so the expired ones stand at the front.
		while (count > 0 && age[0] >= ticks) removeOldest();
	}

	private void removeOldest() {
		System.arraycopy(messages, 1, messages, 0, count - 1);
		System.arraycopy(age, 1, age, 0, count - 1);
		// Unused slots hold "", so a painter that reads messages[i] beside a removal draws no null.
		messages[--count] = "";
	}

	public synchronized int nbrItemsInQueue() {
		return count;
	}

	public synchronized String[] getAll() {
		String[] all = new String[count];
		System.arraycopy(messages, 0, all, 0, count);
		return all;
	}

	public synchronized void clear() {
		count = 0;
		java.util.Arrays.fill(messages, "");
	}
}
