package nl.jalnedex.core.gis.correction;

import android.location.Location;

/**
 * A one-dimensional Kalman filter over latitude and longitude. The variance of the estimate is the
 * accuracy squared (in metres); between fixes it grows by Q² per second, where Q is the speed in
 * m/s at which the position may move. Each new fix is blended in by how its accuracy compares with
 * the estimate's.
 */
public class KalmanLatLongFilter {

	private static final float MIN_ACCURACY = 1;

	private final float mQMetresPerSecond;
	private long mTimeStampMs;
	private double mLat, mLng;
	/** Negative until the first fix. */
	private float mVariance = -1;

	public KalmanLatLongFilter(float qMetresPerSecond) {
		mQMetresPerSecond = qMetresPerSecond;
	}

	public void SetState(double lat, double lng, float accuracy, long timeStampMs) {
		mLat = lat;
		mLng = lng;
		mVariance = accuracy * accuracy;
		mTimeStampMs = timeStampMs;
	}

	/**
	 * Returns a copy of the location at the filtered position; its time and accuracy are those of
	 * the fix. The first fix is taken as it is.
	 */
	public Location Process(Location location) {
		float accuracy = Math.max(location.getAccuracy(), MIN_ACCURACY);
		if (mVariance < 0) {
			SetState(location.getLatitude(), location.getLongitude(), accuracy, location.getTime());
			return location;
		}

		long elapsedMs = location.getTime() - mTimeStampMs;
		if (elapsedMs > 0) {
			mVariance += elapsedMs * mQMetresPerSecond * mQMetresPerSecond / 1000f;
			mTimeStampMs = location.getTime();
		}

		float k = mVariance / (mVariance + accuracy * accuracy);
		mLat += k * (location.getLatitude() - mLat);
		mLng += k * (location.getLongitude() - mLng);
		mVariance = (1 - k) * mVariance;

		Location filtered = new Location(location);
		filtered.setLatitude(mLat);
		filtered.setLongitude(mLng);
		return filtered;
	}
}
