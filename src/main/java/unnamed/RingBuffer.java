package unnamed;

import java.util.Vector;

/**
 * A bounded list of log entries, oldest first: when it is full,
 * adding drops the oldest entry.
 */
public class RingBuffer {
	private final Vector items = new Vector();
	private final int capacity;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
	}

	public void add(Object item) {
		if (items.size() >= capacity) {
			items.removeElementAt(0);
		}
		items.addElement(item);
	}

	public int size() {
		return items.size();
	}

	/** Removes the entry at the given place, counted from the oldest. */
	public void removeOldest(int index) {
		items.removeElementAt(index);
	}

	public Object[] toArray(Object[] array) {
		items.copyInto(array);
		return array;
	}
}
