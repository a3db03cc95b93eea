package com.evrerel.ercs.contact.bean;

/**
 * 表示通讯录加载的进度
 */

public class LoadContactProgress {

	/** The max. */
	private static int max = 100;

	/** The persent. */
	private int persent = 0;

	/**
	 * Gets the current persent.
	 *
	 * @return the current persent
	 */
	public synchronized int getCurrentPersent() {
		return persent;
	}

	/**
	 * Sets the current persent.
	 *
	 * @param currentPersent
	 *            the new current persent
	 */
	public synchronized void setCurrentPersent(int currentPersent) {
		// Values above max are clamped to 100. Negative values are stored as given, with no lower
		// bound.
		if (currentPersent > max) {
			this.persent = max;
		} else {
			this.persent = currentPersent;
		}
	}

	/**
	 * Clean.
	 */
	public synchronized void clean() {
		this.persent = 0;
	}
}
