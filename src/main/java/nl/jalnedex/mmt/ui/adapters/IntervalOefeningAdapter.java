/*
 * Binds a list of interval buckets to ListView rows. Each row shows the exercise's name, distance
 * and speed, a speed-coloured status cell, and a progress bar for the bucket in progress. getView
 * reuses rows through a ViewHolder stored in the view tag. On every call it reads the run's speed
 * bounds and average from the RunData held by the parent fragment's application.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedList;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.session.SpeedColorizator;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.activity.ActivitySplitFragment;

public class IntervalOefeningAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private final Context mContext;
	private final MmtApplication mApp;

	/**
	 * Shared across calls: each getView reassigns it to the current row's holder before using it.
	 */
	private ViewHolder holder;
	private int _resource;
	private LinkedList<IntervalBucket> dataList;
	private ActivitySplitFragment parent;

	public IntervalOefeningAdapter(MmtApplication app, ActivitySplitFragment parent, Context context, LinkedList<IntervalBucket> dataList, int resource) {
		mApp = app;
		mInflater = LayoutInflater.from(context);
		this.parent = parent;
		_resource = resource;
		this.dataList = dataList;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The first use of a row looks up its views once and stores them in the tag; recycled rows
		// take them back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(_resource, null);
			holder = new ViewHolder();

			holder.view = convertView;
			holder.lblOefening = (TextView) convertView.findViewById(R.id.oefening);
			holder.lblSnelheid = (TextView) convertView.findViewById(R.id.snelheid);
			holder.lblAfstand = (TextView) convertView.findViewById(R.id.afstand);

			holder.imgBest = (ImageView) convertView.findViewById(R.id.imgBest);
			holder.imgWorst = (ImageView) convertView.findViewById(R.id.imgWorst);

			holder.imgStatus = (TextView) convertView.findViewById(R.id.imgStatus);

			holder.barOefening = (ProgressBar) convertView.findViewById(R.id.progressTarget);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		IntervalBucket item = dataList.get(position);

		holder.lblOefening.setText(item.oefeningName);
		// Negative distances are shown as 0.
		holder.lblAfstand.setText(RunDataFormatter.getFormattedDistance(Math.max(0, item.distanceInBucket), true));
		holder.lblSnelheid.setText(RunDataFormatter.getFormattedSpeed(item.speed, true, false));

		// The fragment must be attached, since getActivity is dereferenced.
		RunData runData = ((MmtApplication)this.parent.getActivity().getApplication()).getRunData();

		float avg = runData.getAverageSpeed();
		boolean enoughDataPoints = true;
		double speed = dataList.get(position).speed;
		int color;
		// Completed and active buckets get a colour from their speed relative to the interval
		// calculator's max, min and the run average. Buckets not yet reached get a white cell and
		// a light grey name.
		if (dataList.get(position).voltooid || dataList.get(position).active) {
			if (enoughDataPoints) {
				color = SpeedColorizator.colorFromSpeed(speed, runData.getIntervalCalculator().maxSpeedValue, runData.getIntervalCalculator().minSpeedValue, avg);
				holder.imgStatus.setBackgroundColor(color);
			}
			holder.lblOefening.setTextColor(Color.BLACK);
		} else {
			color = Color.argb(255, 255, 255, 255);

			holder.imgStatus.setBackgroundColor(color);
			holder.lblOefening.setTextColor(Color.LTGRAY);
		}

		IntervalBucket bucket = dataList.get(position);
		// Every style set for an active row is undone in the else branch, because a recycled row
		// may come from an active one.
		if (bucket.active) {
			holder.lblOefening.setTypeface(Typeface.DEFAULT_BOLD);
			holder.lblAfstand.setTypeface(Typeface.DEFAULT_BOLD);
			holder.lblSnelheid.setTypeface(Typeface.DEFAULT_BOLD);

			holder.barOefening.setVisibility(ProgressBar.VISIBLE);
			// Max first, so the progress isn't clamped to the previous max
			holder.barOefening.setMax((int)(bucket.endTime - bucket.startTime));
			holder.barOefening.setProgress(bucket.timeInBucket);
		} else {
			holder.lblOefening.setTypeface(Typeface.DEFAULT);
			holder.lblAfstand.setTypeface(Typeface.DEFAULT);
			holder.lblSnelheid.setTypeface(Typeface.DEFAULT);

			holder.barOefening.setVisibility(ProgressBar.GONE);
		}

		// best/worst markers aren't shown for exercises
		holder.imgBest.setVisibility(View.INVISIBLE);
		holder.imgWorst.setVisibility(View.GONE);

		return convertView;
	}

	static class ViewHolder {
		View view;

		TextView lblOefening;
		TextView lblSnelheid;
		TextView lblAfstand;
		ProgressBar barOefening;

		ImageView imgBest;
		ImageView imgWorst;

		TextView imgStatus;
	}


	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the bucket.
		return position;
	}

	@Override public long getItemId(int position) {
		return position;
	}
}
