/*
 * Shows an event's media items in a RecyclerView grid, one card per entry of the model's Items
 * list, with a title, a cropped preview image and an overlay tinted from the image's palette.
 * Binding starts a Picasso load whose success callback sets the tint colour. Tapping a card posts
 * the item on the default EventBus instead of handling the click here.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.greenrobot.event.EventBus;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.events.EventMediaClickEvent;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;

public class EventMediaAdapter extends RecyclerView.Adapter {
	private Context mContext;
	private EventMediaModel mEventMediaModel;
	/**
	 * Applies to the whole list: every card shows the video play overlay when true, and none does
	 * when false.
	 */
	private final boolean mIsVideo;

	public EventMediaAdapter(Context applicationContext, EventMediaModel eventMediaModel, boolean isVideo) {
		mContext = applicationContext;
		mEventMediaModel = eventMediaModel;
		mIsVideo = isVideo;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(viewGroup.getContext())
			.inflate(R.layout.event_media_grid_item, viewGroup, false);
		return new MediaViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
		// Position i indexes Items directly, so Items must match what getItemCount reported.
		final EventMediaModel.EventMediaItem eventMedia = mEventMediaModel.Items.get(i);

		final MediaViewHolder mediaViewHolder = (MediaViewHolder) viewHolder;

		mediaViewHolder.textTitle.setText(eventMedia.Title);
		PicassoWrapper.with(mContext)
			.load(eventMedia.PreviewUrl)
			.fit()
			.centerCrop()
			.transform(PaletteTransformation.instance())
			.into(mediaViewHolder.imagePreview, new Callback.EmptyCallback() {
				@Override
				public void onSuccess() {
					// Runs only after Picasso has placed the image, so the view's drawable is the
					// loaded bitmap; the cast assumes Picasso set a BitmapDrawable.
					Bitmap bitmap = ((BitmapDrawable)mediaViewHolder.imagePreview.getDrawable()).getBitmap();
					Palette palette = PaletteTransformation.getPalette(bitmap);
					// The argument 1 is the fallback colour Palette returns when it finds no dark
					// muted swatch; the 0.6 alpha lets the preview show through the tint.
					mediaViewHolder.backgroundColorView.setBackgroundColor(palette.getDarkMutedColor(1));
					mediaViewHolder.backgroundColorView.setAlpha(0.6f);
				}
			});

		mediaViewHolder.imageVideoButtonOverlay.setVisibility(mIsVideo ? View.VISIBLE : View.GONE);

		mediaViewHolder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// eventMedia is captured on each bind, so a recycled holder gets a new listener
				// for its new item.
				EventBus.getDefault().post(new EventMediaClickEvent(eventMedia));
			}
		});
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemCount() {
		return mEventMediaModel.Items.size();
	}

	public static class MediaViewHolder extends RecyclerView.ViewHolder {
		protected TextView textTitle;
		protected ImageView imagePreview;
		protected View backgroundColorView;
		protected ImageView imageVideoButtonOverlay;
		protected View view;

		public MediaViewHolder(View itemView) {
			super(itemView);
			view = itemView;

			textTitle = (TextView)itemView.findViewById(R.id.event_media_text);
			imagePreview = (ImageView)itemView.findViewById(R.id.event_media_photo);
			backgroundColorView = itemView.findViewById(R.id.event_media_background);
			imageVideoButtonOverlay = (ImageView)itemView.findViewById(R.id.event_media_video_overlay_image);
		}
	}
}
