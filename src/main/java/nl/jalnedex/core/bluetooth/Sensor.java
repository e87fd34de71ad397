package nl.jalnedex.core.bluetooth;

/**
 * Holder of the sensor types: the state of a sensor and the readings it delivers.
 */
public final class Sensor {

	private Sensor() {
	}

	public enum SensorState {
		NONE, CONNECTING, CONNECTED, DISCONNECTED, SENDING
	}

	/**
	 * One reading: a value and the state of the sensor that gave it.
	 */
	public static final class SensorData {
		private final int value;
		private final SensorState state;

		private SensorData(Builder builder) {
			value = builder.value;
			state = builder.state;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public int getValue() {
			return value;
		}

		public static final class Builder {
			private int value;
			private SensorState state = SensorState.NONE;

			public Builder setValue(int value) {
				this.value = value;
				return this;
			}

			public Builder setState(SensorState state) {
				this.state = state;
				return this;
			}

			public SensorData build() {
				return new SensorData(this);
			}
		}
	}

	/**
	 * The readings taken at one moment. A missing heart rate reads as 0, never as null.
	 */
	public static final class SensorDataSet {
		private static final SensorData EMPTY = SensorData.newBuilder().build();

		private final long creationTime;
		private final SensorData heartRate;
		private final SensorData cadence;

		private SensorDataSet(Builder builder) {
			creationTime = builder.creationTime;
			heartRate = builder.heartRate;
			cadence = builder.cadence;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * True once the set has its creation time.
		 */
		public boolean isInitialized() {
			return creationTime != 0;
		}

		public boolean hasHeartRate() {
			return heartRate != null;
		}

		public SensorData getHeartRate() {
			return heartRate != null ? heartRate : EMPTY;
		}

		public SensorData getCadence() {
			return cadence != null ? cadence : EMPTY;
		}

		public static final class Builder {
			private long creationTime;
			private SensorData heartRate;
			private SensorData cadence;

			public Builder setCreationTime(long creationTime) {
				this.creationTime = creationTime;
				return this;
			}

			public Builder setHeartRate(SensorData.Builder heartRate) {
				this.heartRate = heartRate.build();
				return this;
			}

			public Builder setCadence(SensorData.Builder cadence) {
				this.cadence = cadence.build();
				return this;
			}

			public SensorDataSet build() {
				return new SensorDataSet(this);
			}
		}
	}
}
