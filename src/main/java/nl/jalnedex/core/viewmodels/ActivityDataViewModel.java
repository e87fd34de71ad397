/*
 * Holds the live values of an activity in progress as trackable fields, so views bound by property
 * name refresh whenever a setter changes a value. Each getter and setter pair reads or writes
 * exactly one trackable, and no method computes or checks anything. Speed, distance, average
 * speed, their units and the heart-rate zone are kept as ready-formatted strings. Running time,
 * calories, heart rate, the two states and the raw distance in meters are kept as numbers for
 * bindings that need to convert them.
 */
package nl.jalnedex.core.viewmodels;

import com.bindroid.trackable.TrackableField;
import com.bindroid.trackable.TrackableInt;
import com.bindroid.trackable.TrackableLong;

public class ActivityDataViewModel extends BaseViewModel {

    // Property names
    public static final String StateProperty = "State";
    /**
     * Each constant equals the name of an accessor pair with its get or set prefix removed, so a
     * binding given the constant reaches that pair; renaming the constant or the accessors alone
     * breaks the link.
     */
    public static final String PausedStateProperty = "PausedState";
    public static final String RunningTimeProperty = "RunningTime";
    public static final String SpeedProperty = "Speed";
    public static final String SpeedUnitProperty = "SpeedUnit";
    public static final String DistanceProperty = "Distance";
    public static final String DistanceUnitProperty = "DistanceUnit";
    public static final String CaloriesProperty = "Calories";
    public static final String AvgSpeedProperty = "AvgSpeed";
    public static final String HeartrateProperty = "Heartrate";
    public static final String HeartrateZoneProperty = "HeartrateZone";
    public static final String NonFormattedDistanceInMetersProperty = "NonFormattedDistanceInMeters";

    /**
     * Every value lives in a trackable wrapper rather than a plain field, so changes made through
     * a setter are seen by whatever is bound to it.
     */
    private TrackableInt mState = new TrackableInt();
    private TrackableInt mPausedState = new TrackableInt();
    private TrackableLong mRunningTime = new TrackableLong();
    private TrackableField<String> mSpeed = new TrackableField<String>();
    private TrackableField<String> mSpeedUnit = new TrackableField<String>();
    private TrackableField<String> mDistance = new TrackableField<String>();
    private TrackableField<String> mDistanceUnit = new TrackableField<String>();
    private TrackableInt mCalories = new TrackableInt();
    private TrackableField<String> mAvgSpeed = new TrackableField<String>();
    private TrackableInt mHeartrate = new TrackableInt();
    private TrackableField<String> mHeartrateZone = new TrackableField<String>();
    /**
     * An int; DistanceConverter takes any number of meters.
     */
    private TrackableInt mNonFormattedDistanceInMetersProperty = new TrackableInt();

    /**
     * Reads go through the trackable's get, so a binding that evaluates this getter also learns to
     * update when setState is called.
     */
    public int getState() {
        return mState.get();
    }
    public void setState(int value) {
        mState.set(value);
    }

    public int getPausedState() {
        return mPausedState.get();
    }
    public void setPausedState(int value) {
        mPausedState.set(value);
    }

    public long getRunningTime() {
        return mRunningTime.get();
    }
    public void setRunningTime(long value) {
        mRunningTime.set(value);
    }

    public String getSpeed() {
        return mSpeed.get();
    }
    public void setSpeed(String value) {
        mSpeed.set(value);
    }

    public String getSpeedUnit() {
        return mSpeedUnit.get();
    }
    public void setSpeedUnit(String value) {
        mSpeedUnit.set(value);
    }

    public String getDistance() {
        return mDistance.get();
    }
    public void setDistance(String value) {
        mDistance.set(value);
    }

    public String getDistanceUnit() {
        return mDistanceUnit.get();
    }
    public void setDistanceUnit(String value) {
        mDistanceUnit.set(value);
    }

    public int getCalories() {
        return mCalories.get();
    }
    public void setCalories(int value) {
        mCalories.set(value);
    }

    public String getAvgSpeed() {
        return mAvgSpeed.get();
    }
    public void setAvgSpeed(String value) {
        mAvgSpeed.set(value);
    }

    public int getHeartrate() {
        return mHeartrate.get();
    }
    public void setHeartrate(int value) {
        mHeartrate.set(value);
    }

    public String getHeartrateZone() {
        return mHeartrateZone.get();
    }
    public void setHeartrateZone(String value) {
        mHeartrateZone.set(value);
    }

    /**
     * The accessor names drop the Property suffix that the field carries, so they match
     * NonFormattedDistanceInMetersProperty.
     */
    public int getNonFormattedDistanceInMeters() { return mNonFormattedDistanceInMetersProperty.get(); }
    public void setNonFormattedDistanceInMeters(int value) { mNonFormattedDistanceInMetersProperty.set(value); }

}
