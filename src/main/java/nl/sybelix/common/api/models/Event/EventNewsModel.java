/*
 * Lists news items with title, image, summary, author details and like count; both classes are
 * Serializable so they can be passed in serialized form.
 */
package nl.sybelix.common.api.models.Event;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class EventNewsModel implements Serializable {
    public List<EventNewsItem> Items;

    public class EventNewsItem implements Serializable {
        public String Title;
        public String ImageUrl;
        public String Summary;
        public String Url;
        /**
         * Date holds the value itself, while DateForDisplay holds a ready-made text form.
         */
        public Date Date;
        public String DateForDisplay;
        public String Author;
        public String AuthorNickname;
        public String AuthorProfileImageUrl;
        public int LikeCount;
    }
}
