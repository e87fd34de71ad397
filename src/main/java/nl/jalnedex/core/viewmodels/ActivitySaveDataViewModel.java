/*
 * Holds the values the save screen edits before an activity is stored: comments, a star rating,
 * social-media toggles and message, a gear id, and editable time and distance. Each accessor pair
 * wraps one trackable, so bound views and the code reading them share one value.
 * ActivitySaveViewModel fills the edit time and distance in create, copies comments and distance
 * through its commands, and reads the toggles, stars and gear when saving.
 */
package nl.jalnedex.core.viewmodels;

import com.bindroid.trackable.TrackableBoolean;
import com.bindroid.trackable.TrackableField;
import com.bindroid.trackable.TrackableFloat;
import com.bindroid.trackable.TrackableInt;

public class ActivitySaveDataViewModel extends BaseViewModel {

    public static final String CommentsProperty = "Comments";
    public static final String StarsProperty = "Stars";
    public static final String FacebookToggleProperty = "FacebookToggle";
    public static final String FacebookMessageProperty = "FacebookMessage";
    public static final String TwitterToggleProperty = "TwitterToggle";
    public static final String PostToSocialMediaProperty = "PostToSocialMedia";
    /**
     * The value Gear matches getGear and setGear, which is what a binding by this constant
     * resolves to.
     */
    public static final String GearPropery = "Gear";
    public static final String EditTimeProperty = "EditTime";
    public static final String EditDistanceInMetersProperty = "EditDistanceInMeters";
    private TrackableField<String> mComments = new TrackableField<String>();
    /**
     * Stars are a float so that half stars can be stored; the save step doubles the value into an
     * integer score.
     */
    private TrackableFloat mStars = new TrackableFloat();
    private TrackableBoolean mFacebookToggle = new TrackableBoolean();
    private TrackableField<String> mFacebookMessage = new TrackableField<String>();
    private TrackableBoolean mTwitterToggle = new TrackableBoolean();
    private TrackableBoolean mPostToSocialMedia = new TrackableBoolean();
    private TrackableInt mGear = new TrackableInt();
    /**
     * Holds a formatted time string rather than seconds; the seconds themselves live in the run
     * data and this string is refreshed from them.
     */
    private TrackableField<String> mEditTime = new TrackableField<String>();
    private TrackableFloat mEditDistanceInMeters = new TrackableFloat();

    /**
     * Posting to social media starts switched on for every new instance; the two per-network
     * toggles start at the trackable default.
     */
    public ActivitySaveDataViewModel() {
        setPostToSocialMedia(true);
    }

    public String getComments() {
        return mComments.get();
    }
    public void setComments(String comments) {
        mComments.set(comments);
    }

    public float getStars() {
        return mStars.get();
    }
    public void setStars(float stars) {
        mStars.set(stars);
    }

    public boolean getFacebookToggle() {
        return mFacebookToggle.get();
    }
    public void setFacebookToggle(boolean state) {mFacebookToggle.set(state);}

    public String getFacebookMessage() { return mFacebookMessage.get(); }
    public void setFacebookMessage(String state) { mFacebookMessage.set(state); }

    public boolean getTwitterToggle() {
        return mTwitterToggle.get();
    }
    public void setTwitterToggle(boolean state) {mTwitterToggle.set(state);}

    public boolean getPostToSocialMedia() {
        return mPostToSocialMedia.get();
    }
    public void setPostToSocialMedia(boolean state) {
        mPostToSocialMedia.set(state);
    }

    public int getGear() { return mGear.get(); }
    public void setGear(int value) { mGear.set(value); }

    public String getEditTime() { return  mEditTime.get(); }
    public void setEditTime(String s) { mEditTime.set(s); }

    /**
     * Returns a boxed Float in meters. Bound through DistanceConverter it is shown in kilometers
     * with two decimals and edits come back as meters: 2500 is shown as 2.50, and an entry of 3.2
     * is stored as 3200.
     */
    public Float getEditDistanceInMeters() { return  mEditDistanceInMeters.get(); }
    public void setEditDistanceInMeters(float s) { mEditDistanceInMeters.set(s); }
}
