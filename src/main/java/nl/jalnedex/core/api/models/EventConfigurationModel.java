/*
 * Data model of an event's configuration: settings and feature switches, nested sub-events of the
 * same shape, and the tiles that make up the event screen. Tile type and size are held as plain
 * ints. The enums give those numbers names, and a static lookup table turns a tile's type number
 * into the navigation menu item it opens.
 */
package nl.jalnedex.core.api.models;

import android.util.SparseArray;

import java.util.Date;
import java.util.List;

import nl.jalnedex.core.ui.Navigation.MenuItems;

public class EventConfigurationModel {

    /**
     * The type is recursive, so each child event can carry its own configuration, tiles and
     * further sub-events.
     */
    public List<EventConfigurationModel> SubEvents;
    public AppConfigModel Configuration;
    public List<EventTileSummary> Tiles;

    public int AppEdition;

    /**
     * Names the numeric codes stored in EventTileSummary.Type; getValue gives the code, e.g.
     * CourseMap gives 2.
     */
    public enum EventTileType {

        EventInfo(1),
        CourseMap(2),
        News(3),
        Sponsor(4),
        Photos(5),
        Videos(6),
        Facebook(7),
        Twitter(8),
        Weather(9),
        WebContent(10),
        Profile(11),
        TrainingPlans(12),
        LiveTracking(13),
        TrackActivity(14),
        CountDown(15);

        private final int value;

        EventTileType(int number) {
            this.value = number;
        }

        public int getValue() {
            return this.value;
        }

    }

    /**
     * Names the codes stored in EventTileSummary.Size, from Mini (1) to ExtraLarge (4).
     */
    public enum EventTileSize {

        Mini(1),
        Normal(2),
        Large(3),
        ExtraLarge(4);

        private final int value;

        EventTileSize(int number) {
            this.value = number;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Keyed by the int tile type code rather than the enum, so a model's Type can be looked up
     * directly without converting it; SparseArray stores the int keys without boxing them.
     */
    private final static SparseArray<MenuItems> MAP_MENU_ITEMS;

    static {

        MAP_MENU_ITEMS = new SparseArray<MenuItems>();
        MAP_MENU_ITEMS.put(EventTileType.EventInfo.getValue(), MenuItems.EventAbout);
        MAP_MENU_ITEMS.put(EventTileType.CourseMap.getValue(), MenuItems.EventCourseMap);
        MAP_MENU_ITEMS.put(EventTileType.News.getValue(), MenuItems.EventLatestUpdates);
        // Sponsor, Weather, TrainingPlans and CountDown are mapped to null, so for these types
        // menuItem returns null, just as it does for a code that was never put in the table.
        MAP_MENU_ITEMS.put(EventTileType.Sponsor.getValue(), null);
        MAP_MENU_ITEMS.put(EventTileType.Photos.getValue(), MenuItems.EventPhotos);
        MAP_MENU_ITEMS.put(EventTileType.Videos.getValue(), MenuItems.EventVideos);
        MAP_MENU_ITEMS.put(EventTileType.Facebook.getValue(), MenuItems.Facebook);
        MAP_MENU_ITEMS.put(EventTileType.Twitter.getValue(), MenuItems.Twitter);
        MAP_MENU_ITEMS.put(EventTileType.LiveTracking.getValue(), MenuItems.LiveTracking);
        MAP_MENU_ITEMS.put(EventTileType.TrackActivity.getValue(), MenuItems.Workout);
        MAP_MENU_ITEMS.put(EventTileType.Weather.getValue(), null);
        MAP_MENU_ITEMS.put(EventTileType.WebContent.getValue(), MenuItems.Browser);
        MAP_MENU_ITEMS.put(EventTileType.Profile.getValue(), MenuItems.MyProfile);
        MAP_MENU_ITEMS.put(EventTileType.TrainingPlans.getValue(), null);
        MAP_MENU_ITEMS.put(EventTileType.CountDown.getValue(), null);
    }

    /**
     * One tile of the event screen: type and size codes, text, target and image links, and grid
     * placement given by start column and row plus spans.
     */
    public class EventTileSummary {

        public int Type;
        public int Size;
        public String Title;
        public String Description;
        public int ImageSizeMode;
        public String Url;
        public String ImageUrl;
        public int ColumnSpan;
        public int RowSpan;
        public int ColumnStart;
        public int RowStart;

        /**
         * Looks Type up in the static table. For example, Type 3 (News) gives EventLatestUpdates,
         * while 4 (Sponsor) or an unlisted code such as 99 gives null, so callers must handle a
         * null item.
         */
        public MenuItems menuItem()
        {
            return MAP_MENU_ITEMS.get(Type);
        }
    }

    /**
     * Settings for one event: location, notification hub details, feature switches, links, units,
     * and time windows for registration and live tracking.
     */
    public class AppConfigModel {

        public int Id;
        public String Name;
        public String City;
        public double Latitude;
        public double Longitude;
        public String NotificationHubName;
        public String NotificationHubKey;
        public String AndroidMessagingSenderID;
        public Date LastModifiedUtc;
        public boolean FeatureActivityTrackingEnabled;
        public boolean FeatureEventResultsEnabled;
        public boolean FeatureNewsEnabled;
        public boolean FeaturePersonalPhotosEnabled;
        public boolean FeaturePersonalVideosEnabled;
        public boolean FeaturePhotosEnabled;
        public boolean FeatureProfileEnabled;
        public boolean FeatureVideosEnabled;
        public boolean FeatureSocialSharingEnabled;
        public boolean FeatureLeaderboardEnabled;
        public boolean FeatureFacebookEnabled;
        public boolean FeatureTrainingPlansEnabled;
        public boolean FeatureTwitterEnabled;
        public boolean IsMultiEventApp;
        public String ResultsUrl;
        public String SponsorUrl;
        public String RegistrationUrl;
        public String TopPhotoUrl;
        public String MenuPhotoUrl;
        public String LiveTrackingSponsorLogoUrl;
        public String LiveTrackingSponsorNavigateUrl;
        public Date LiveTrackingAvailableFromUtc;
        public Date LiveTrackingAvailableTillUtc;
        public int DefaultLCID;
        public Date RegistrationOpenTimeUtc;
        public Date RegistrationCloseTimeUtc;
        public Date EventDateUtc;
        public boolean AllowUserLocalization;
        public int TemperatureUnit;
        public int UnitSystem;
        public String CourseMapsPreviewUrl;
    }

}
