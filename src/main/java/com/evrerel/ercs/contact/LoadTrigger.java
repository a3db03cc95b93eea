/*
 * Counts completions under the instance lock and calls the interceptor after leaving the lock, so
 * the callback never runs while the counter is held. Both reset and clear just zero the count.
 */
package com.evrerel.ercs.contact;

/**
 * 完成次数（成功或失败）达到 amount 时触发一次 Interceptor，随后重新计数
 */
public class LoadTrigger {

	public interface Interceptor {
		void call();
	}

	private final int amount;
	private final Interceptor interceptor;
	private int count = 0;

	public LoadTrigger(int amount, Interceptor interceptor) {
		this.amount = amount;
		this.interceptor = interceptor;
	}

	public void success() {
		complete();
	}

	public void fail() {
		complete();
	}

	private void complete() {
		synchronized (this) {
			count++;
			// With amount 3, the third success or fail sets count back to 0 and fires. An amount
			// of 0 or less fires on every call, since count is at least 1 here.
			if (count < amount) {
				return;
			}
			count = 0;
		}
		if (interceptor != null) {
			interceptor.call();
		}
	}

	public synchronized void reset() {
		count = 0;
	}

	public synchronized void clear() {
		count = 0;
	}
}
