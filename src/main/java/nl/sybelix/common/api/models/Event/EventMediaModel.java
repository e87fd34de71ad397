/*
 * Lists media items, each with an external ID, preview URL, title and link URL.
 */
package nl.sybelix.common.api.models.Event;

import java.util.List;

public class EventMediaModel {

    public List<EventMediaItem> Items;

    public class EventMediaItem {
        public String ExternalId;
        public String PreviewUrl;
        public String Title;
        public String LinkUrl;
    }
}
