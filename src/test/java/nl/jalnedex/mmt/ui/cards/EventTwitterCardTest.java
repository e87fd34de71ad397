/*
 * Builds a Twitter card directly from a news item under the plain Robolectric runner, with no app
 * launch, and reads its fields back through OverviewWeatherCardTest.text.
 */
package nl.jalnedex.mmt.ui.cards;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.EventNewsModel;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventTwitterCardTest {

    /** The card shows the news item it is made for; without an image the image is gone. */
    @Test
    public void showsItsNewsItem() {
        EventNewsModel.EventNewsItem item = new EventNewsModel().new EventNewsItem();
        item.Author = "Marathon Utrecht";
        item.AuthorNickname = "@marathon";
        item.Summary = "<b>Start</b> at nine";
        item.Date = new Date();
        item.LikeCount = 12;
        EventTwitterCard card = new EventTwitterCard(RuntimeEnvironment.getApplication(), item);
        assertEquals("Marathon Utrecht", OverviewWeatherCardTest.text(card, R.id.card_event_twitter_author));
        // The HTML bold tags in the summary are rendered away, leaving only the text.
        assertEquals("Start at nine", OverviewWeatherCardTest.text(card, R.id.card_event_twitter_content));
        // LikeCount 12 is what the retweets and favourites field shows.
        assertEquals("12", OverviewWeatherCardTest.text(card, R.id.card_event_twitter_retweets_favorites));
        assertEquals(View.GONE, card.findViewById(R.id.card_event_image).getVisibility());
    }
}
