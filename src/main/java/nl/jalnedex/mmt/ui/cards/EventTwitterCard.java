/*
 * Renders one tweet-style news item as a card. setup inflates the layout and, only when an item
 * came through the four-argument constructor, fills in author, nickname, HTML summary, like count
 * and a locale-formatted time, then loads the profile image and optional attached image through
 * the Picasso wrapper. The three XML-style constructors leave the item null, so those cards show
 * only the bare layout.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.text.Html;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.picasso.PicassoWrapper;

public class EventTwitterCard extends FrameLayout {
    /**
     * Null for cards built by the three XML-style constructors. It is final, so showing a
     * different item means building a new card.
     */
    private final EventNewsModel.EventNewsItem mNewsItem;
    private final Context mContext;

    public EventTwitterCard(Context context) {
        super(context);
        mContext = context;
        mNewsItem = null;
        setup();
    }

    public EventTwitterCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mNewsItem = null;
        setup();
    }

    public EventTwitterCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mNewsItem = null;
        setup();
    }

    public EventTwitterCard(Context context, EventNewsModel.EventNewsItem newsItem) {
        super(context);
        mContext = context;
        mNewsItem = newsItem;
        setup();
    }

    private void setup() {
        // Passing this as root attaches the inflated layout to the card and returns the card
        // itself, so the lookups below search its children.
        View view = inflate(getContext(), R.layout.card_event_twitter, this);

        if (view != null && mNewsItem != null) {
            ImageView image = (ImageView) view.findViewById(R.id.card_event_image);
            ImageView authorProfileImage = (ImageView) view.findViewById(R.id.card_event_twitter_author_profile_image);
            TextView authorName = (TextView) view.findViewById(R.id.card_event_twitter_author);
            TextView authorNickName = (TextView) view.findViewById(R.id.card_event_twitter_author_nickname);
            TextView tweetContent = (TextView) view.findViewById(R.id.card_event_twitter_content);
            TextView timeDate = (TextView) view.findViewById(R.id.card_event_twitter_time_date);
            TextView likesCount = (TextView) view.findViewById(R.id.card_event_twitter_retweets_favorites);

            // Converted to epoch milliseconds, the unit Time.set expects.
            long timeSinceEpoch = mNewsItem.Date.getTime();

            Time eventTime = new Time();
            eventTime.set(timeSinceEpoch);
            // %x and %X are the locale's date and time representations, so the text follows the
            // device locale.
            String date = eventTime.format("%x %X");

            timeDate.setText(date);
            authorName.setText(mNewsItem.Author);
            authorNickName.setText(mNewsItem.AuthorNickname);
            // The summary is parsed as HTML, so its markup is rendered instead of shown literally.
            tweetContent.setText(Html.fromHtml(mNewsItem.Summary));
            likesCount.setText(Integer.toString(mNewsItem.LikeCount));


            if (mNewsItem.AuthorProfileImageUrl != null && !mNewsItem.AuthorProfileImageUrl.isEmpty()) {
                PicassoWrapper.with(mContext).load(mNewsItem.AuthorProfileImageUrl).fit().centerCrop().into(authorProfileImage);
            }
            // Without an image URL the image view is set to GONE, so it takes no space in the
            // card. The profile image above is left as the layout defines it.
            if (mNewsItem.ImageUrl != null && !mNewsItem.ImageUrl.isEmpty()) {
                image.setVisibility(View.VISIBLE);
                PicassoWrapper.with(mContext).load(mNewsItem.ImageUrl).fit().centerCrop().into(image);
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }
}
