/*
 * Fills a RecyclerView with event update cards of one kind, chosen at construction: notifications,
 * news articles or tweets. mNewsSource picks the layout in onCreateViewHolder, the views the
 * holder looks up, and the branch in onBindViewHolder, so all three must agree on the same source
 * codes. Binding formats dates with Time and loads images through PicassoWrapper. It then wires
 * each direct child of the card to open the item's Url in a BrowserFragment through the parent
 * activity.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

public class EventUpdatesAdapter extends RecyclerView.Adapter {
	private final Context mContext;
    private final BaseActivity mParentActivity;
    private final List<EventNewsModel.EventNewsItem> mNewsItems;
	// 1 and 3 are news sources, 4 is notifications, anything else is twitter
	private int mNewsSource = 3;
	/**
	 * Count of leading list entries treated as new notifications; it is read only when the source
	 * is 4.
	 */
	private int mNewNotifs;

	public EventUpdatesAdapter(BaseActivity parentActivityParam, List<EventNewsModel.EventNewsItem> eventUpdates, int newsSource, int newNotifs) {
		this.mContext = parentActivityParam;
		this.mParentActivity = parentActivityParam;
		this.mNewsItems = eventUpdates;
		this.mNewsSource = newsSource;
		this.mNewNotifs = newNotifs;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v;
		if (mNewsSource == 4) {
			v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_event_notifs, viewGroup, false);
		}
		else if (mNewsSource == 1 || mNewsSource == 3){
			v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_event_news, viewGroup, false);
		}
		else {
			v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_event_twitter, viewGroup, false);
		}
		// The holder receives the same source so that it looks up the ids that exist in the layout
		// just inflated.
		return new EventUpdateViewHolder(v, mNewsSource);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		final EventUpdateViewHolder eventUpdateViewHolder = (EventUpdateViewHolder) viewHolder;
		final EventNewsModel.EventNewsItem newsItem = mNewsItems.get(i);

		if (mNewsSource == 4) {
			eventUpdateViewHolder.summaryText.setText(newsItem.Summary);

			String timeDateDisplay = "";
			// Order of preference: DateForDisplay as given, else Date formatted as the locale's
			// date and time (%x %X), else an empty string.
			if (newsItem.DateForDisplay != null) {
				timeDateDisplay = newsItem.DateForDisplay;
			}
			else if(newsItem.Date != null) {
				long dateInMs = newsItem.Date.getTime();
				Time time = new Time();
				time.set(dateInMs);
				timeDateDisplay = time.format("%x %X");
			}
			eventUpdateViewHolder.dateText.setText(timeDateDisplay);

			// New notifications get a small left margin
			View content = eventUpdateViewHolder.parentView.findViewById(R.id.card_event_notif_item);
			// New params on every bind reset any margin a recycled row carries. With mNewNotifs =
			// 2, rows 0 and 1 get a left margin of 4 pixels and row 2 gets 0.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = 0;
			if (i < mNewNotifs) {
				margin = 4;
			}
			lp.setMargins(margin, 0, 0, 0);
			content.setLayoutParams(lp);
		}
		else if (mNewsSource == 1 || mNewsSource == 3) {
			// Source 1 hides the header. Its summary is set here as plain text but is replaced
			// below by the HTML-rendered Summary when that is non-null.
			if (mNewsSource == 1) {
				eventUpdateViewHolder.summaryText.setText(newsItem.Summary);
				eventUpdateViewHolder.headerText.setVisibility(View.GONE);
			}
			else {
				eventUpdateViewHolder.headerText.setText(newsItem.Title);
			}


			// Unlike the notification branch, news and tweet rows read Date without a null check,
			// so these sources need a non-null Date.
			long dateInMs = newsItem.Date.getTime();
			Time time = new Time();
			time.set(dateInMs);
			String timeDateDisplay = time.format("%x %X");
			eventUpdateViewHolder.dateText.setText(timeDateDisplay);

			// The thumbnail shows only for a non-empty string that StringUtil.isUrl accepts.
			// Otherwise it is hidden, so a recycled row doesn't keep its previous visibility.
			if (newsItem.ImageUrl != null && !newsItem.ImageUrl.equals("") && StringUtil.isUrl(newsItem.ImageUrl)) {
				eventUpdateViewHolder.thumbnail.setVisibility(View.VISIBLE);
				PicassoWrapper.with(mContext)
					.load(newsItem.ImageUrl)
					.fit()
					.centerCrop()
					.into(eventUpdateViewHolder.thumbnail);
			}
			else {
				eventUpdateViewHolder.thumbnail.setVisibility(View.GONE);
			}

			if (newsItem.Summary != null) {
				eventUpdateViewHolder.summaryText.setVisibility(View.VISIBLE);
				eventUpdateViewHolder.summaryText.setText(Html.fromHtml(newsItem.Summary));
				// LinkMovementMethod makes the links in the rendered HTML respond to taps.
				eventUpdateViewHolder.summaryText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				eventUpdateViewHolder.summaryText.setVisibility(View.GONE);
			}
		} else {
			// twitterView is the card itself, so this sets the card's own listener, while the loop
			// below sets listeners on its direct children. The URL check is made at click time.
			eventUpdateViewHolder.twitterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringUtil.isUrl(newsItem.Url)) {
						//open a new ActionView with the tweet's URL
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.Url));
						mContext.startActivity(browserIntent);
					}
				}
			});

			//time/date
			long dateTimeInMs = newsItem.Date.getTime();
			Time time = new Time();
			time.set(dateTimeInMs);
			String timeDateDisplay = time.format("%x %X");
			eventUpdateViewHolder.timeDate.setText(timeDateDisplay);

			//The author name
			eventUpdateViewHolder.authorName.setText(newsItem.Author);
			// The nickname from the author
			eventUpdateViewHolder.authorNickName.setText(newsItem.AuthorNickname);
			//The Tweet content!
			eventUpdateViewHolder.tweetContent.setText(Html.fromHtml(newsItem.Summary));
			//The number of times favorited (liked)
			eventUpdateViewHolder.likesCount.setText(Integer.toString(newsItem.LikeCount));
			//Author profile image
			if (newsItem.AuthorProfileImageUrl != null && !newsItem.AuthorProfileImageUrl.isEmpty())  {
				eventUpdateViewHolder.authorProfileImage.setVisibility(View.VISIBLE);
				PicassoWrapper.with(mContext)
					.load(newsItem.AuthorProfileImageUrl)
					.fit()
					.centerCrop()
					.into(eventUpdateViewHolder.authorProfileImage);
			}
			else {
				eventUpdateViewHolder.authorProfileImage.setVisibility(View.GONE);
			}
			//Load the image attached to the tweet.
			if (newsItem.ImageUrl != null && !newsItem.ImageUrl.isEmpty()) {
				eventUpdateViewHolder.image.setVisibility(View.VISIBLE);
				PicassoWrapper.with(mContext)
					.load(newsItem.ImageUrl)
					.fit()
					.centerCrop()
					.into(eventUpdateViewHolder.image);
			}
			else {
				eventUpdateViewHolder.image.setVisibility(View.GONE);
			}
		}

		// With no Url the children's listeners are cleared, so a recycled row opens nothing.
		// Each direct child of the card opens Url in a BrowserFragment inside
		// main_activity_container.
		for(int iCount = 0; iCount < eventUpdateViewHolder.parentView.getChildCount(); iCount++) {
			View view = eventUpdateViewHolder.parentView.getChildAt(iCount);
			if (newsItem.Url == null) {
				view.setOnClickListener(null);
				continue;
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EventUpdatesAdapter.this.mParentActivity.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(newsItem.Title, newsItem.Url, false));
				}
			});
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemCount() {
		// A null list yields an empty RecyclerView instead of an exception.
		return mNewsItems == null ? 0 : mNewsItems.size();
	}

	/**
	 * Only the fields for the holder's source are looked up and the rest stay null, so a holder
	 * must be bound by an adapter with the same source.
	 */
	public class EventUpdateViewHolder extends RecyclerView.ViewHolder {
		protected final CardView parentView;

		protected ImageView thumbnail;
		protected TextView headerText;
		protected TextView summaryText;
		protected TextView dateText;

		protected View twitterView;
		protected ImageView image;
		protected ImageView authorProfileImage;
		protected TextView authorName;
		protected TextView authorNickName;
		protected TextView tweetContent;
		protected TextView timeDate;
		protected TextView likesCount;

		public EventUpdateViewHolder(View v, int newsSource) {
			super(v);
			// The layout's root view must be a CardView, or this cast throws.
			parentView = (CardView) v;
			// Source 4 reuses the news ids, so the notification layout has to define them too.
			if (newsSource == 1 || newsSource == 3 || newsSource == 4) {
				thumbnail = (ImageView) v.findViewById(R.id.card_event_image);
				headerText = (TextView) v.findViewById(R.id.card_event_news_header_title);
				summaryText = (TextView) v.findViewById(R.id.card_event_news_header_summary);
				dateText = (TextView) v.findViewById(R.id.card_event_news_header_date);
			}
			else {
				twitterView = v;
				image = (ImageView) v.findViewById(R.id.card_event_image);
				authorProfileImage = (ImageView) v.findViewById(R.id.card_event_twitter_author_profile_image);
				authorName = (TextView)v.findViewById(R.id.card_event_twitter_author);
				authorNickName = (TextView)v.findViewById(R.id.card_event_twitter_author_nickname);
				tweetContent = (TextView)v.findViewById(R.id.card_event_twitter_content);
				timeDate = (TextView) v.findViewById(R.id.card_event_twitter_time_date);
				likesCount = (TextView)v.findViewById(R.id.card_event_twitter_retweets_favorites);
			}
		}
	}
}
