/*
 * Menu entries, each tied to a fixed integer code, with a static code-to-entry map filled when the
 * enum class loads.
 */
package nl.jalnedex.core.ui;

import java.util.HashMap;
import java.util.Map;

public class Navigation {
    public enum MenuItems {

        /**
         * Codes need not be consecutive, and EventAbout uses a negative one; a repeated code would
         * let the later entry replace the earlier in the map.
         */
        EventInformation(2) , EventAbout(-2), EventCourseMap(3), EventLatestUpdates(4), EventResults(5), LiveTracking(6) , MyProfile(8)
        , TrainingPlans(10) , Workout(11), Facebook(12), Twitter(13), EventPhotos(14), EventVideos(15), Browser(16), RecordEventActivity(17)
        , PersonalPhotosAndVideos(18) , TrainingPlanWizard(19),TakeSelfie(20), Leaderboards(21), Settings(22);

        private final int value;
        private static Map<Integer, MenuItems> map = new HashMap<Integer, MenuItems>();
        MenuItems(int value){
            this.value = value;
        }
        static {
            for (MenuItems menuItem : MenuItems.values()) {
                map.put(menuItem.value, menuItem);
            }
        }
    }


}
