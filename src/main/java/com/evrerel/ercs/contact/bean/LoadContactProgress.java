package com.evrerel.ercs.contact.bean;

/**
 * 表示通讯录加载的进度
 */

public class LoadContactProgress {

	/** The max. */
	private static int max = 100;

	/** The percent. */
	private int percent = 0;

	/**
	 * Gets the current percent.
	 *
	 * @return the current percent
	 */
	public synchronized int getCurrentPercent() {
		return percent;
	}

	/**
	 * Sets the current percent.
	 *
	 * @param currentPercent
	 *            the new current percent
	 */
	public synchronized void setCurrentPercent(int currentPercent) {
		// Values above max are clamped to 100. Negative values are stored as given, with no lower
		// bound.
		if (currentPercent > max) {
			this.percent = max;
		} else {
			this.percent = currentPercent;
		}
	}

	/**
	 * Clean.
	 */
	public synchronized void clean() {
		this.percent = 0;
	}
}
