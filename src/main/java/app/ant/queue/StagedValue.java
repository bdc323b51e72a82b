/*
 * Holds a current value and a staged pending one; a pending value becomes current only through
 * promotePending, and every method is synchronized on the instance.
 */
package app.ant.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StagedValue<T> {
	@Nullable
	private T current;
	@Nullable
	private T pending;

	// move the pending value into current and clear pending
	public synchronized void promotePending() {
		// With nothing pending, this sets current to null.
		current = pending;
		pending = null;
	}

	public synchronized void setCurrent(T value) {
		current = value;
		pending = null;
	}

	@Nullable
	public synchronized T getCurrent() {
		return current;
	}

	public synchronized boolean hasCurrent() {
		return current != null;
	}

	public synchronized void setPending(@NonNull T value) {
		pending = value;
	}
}
