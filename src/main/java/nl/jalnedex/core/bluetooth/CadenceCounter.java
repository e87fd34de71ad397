package nl.jalnedex.core.bluetooth;

/**
 * Turns a cumulative event count (e.g. crank revolutions) into events per minute.
 */
public class CadenceCounter {

	private int mLastEvents;
	private int mLastTimeMs = -1;
	private int mEventsPerMinute = 0;

	/**
	 * The rate since the previous call. The first call only stores its sample and gives 0, and a
	 * call with the same time as the previous one keeps the last rate.
	 */
	public int getEventsPerMinute(int events, int timeMs) {
		if (timeMs == mLastTimeMs)
			return mEventsPerMinute;

		if (mLastTimeMs >= 0)
			mEventsPerMinute = (int) ((events - mLastEvents) * 60000L / (timeMs - mLastTimeMs));

		mLastEvents = events;
		mLastTimeMs = timeMs;
		return mEventsPerMinute;
	}
}
