/*
 * Binds interval buckets to table rows that show a primary and a secondary value, the speed, a
 * speed-coloured status cell and best/worst markers. toggle switches whether time or distance
 * comes first, and getView formats each row for the current mode. Colour bounds and the best and
 * worst indexes come from the RunData of the parent fragment's application.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.session.SpeedColorizator;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.activity.ActivitySplitFragment;

public class IntervalTableAdapter extends BaseAdapter {
	/**
	 * True shows time as the primary value and distance as the secondary; false swaps them.
	 */
	private boolean showTijdFirst = true;
	private LayoutInflater mInflater;

	private final Context mContext;
	private final MmtApplication mApp;

	private ViewHolder holder;
	private int _resource;
	private LinkedList<IntervalBucket> dataList;
	private ActivitySplitFragment parent;

	public IntervalTableAdapter(MmtApplication app, ActivitySplitFragment parent, Context context, LinkedList<IntervalBucket> dataList, int resource) {
		mApp = app;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		this.parent = parent;
		_resource = resource;

		this.dataList = dataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(_resource, null);
			holder = new ViewHolder();

			holder.view = convertView;
			holder.lblPrimary = (TextView) convertView.findViewById(R.id.primary);
			holder.lblSecondary = (TextView) convertView.findViewById(R.id.secondary);
			holder.lblSpeed = (TextView) convertView.findViewById(R.id.speed);

			holder.imgBest = (ImageView) convertView.findViewById(R.id.imgBest);
			holder.imgWorst = (ImageView) convertView.findViewById(R.id.imgWorst);

			holder.imgStatus = (TextView) convertView.findViewById(R.id.imgStatus);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		IntervalBucket item = dataList.get(position);
		if (showTijdFirst) {
			// intervalDisplayValue is used as seconds in time mode and as a distance otherwise,
			// where negative values become 0.
			holder.lblPrimary.setText(RunDataFormatter.secondesToDisplay((int)item.intervalDisplayValue, true));
		} else {
			holder.lblPrimary.setText(RunDataFormatter.getFormattedDistance(Math.max(0, item.intervalDisplayValue), true));
		}
		// The secondary value is the other quantity: distance in the bucket in time mode, time in
		// the bucket in distance mode.
		holder.lblSecondary.setText(showTijdFirst ? RunDataFormatter.getFormattedDistance(Math.max(0, item.distanceInBucket), true) : RunDataFormatter.secondesToDisplay(item.timeInBucket, true));
		holder.lblSpeed.setText(RunDataFormatter.getFormattedSpeed((float)item.speed, true, false));

		// The run data is read again for each row, and the fragment must be attached.
		RunData runData = ((MmtApplication)this.parent.getActivity().getApplication()).getRunData();

		float avg = runData.getAverageSpeed();
		int color;
		double speed = dataList.get(position).speed;
		IntervalBucket bucket = dataList.get(position);
		boolean enoughDataPoints = true;
		if (enoughDataPoints) {
			color = SpeedColorizator.colorFromSpeed(speed, runData.getIntervalCalculator().maxSpeedValue, runData.getIntervalCalculator().minSpeedValue, avg);
			holder.imgStatus.setBackgroundColor(color);
		} else {
			color = Color.argb(0, 255, 255, 255);

			holder.imgStatus.setBackgroundColor(color);
		}

		// maxSpeedIndex is tested first, so a position that is both max and min shows the best
		// marker. An unmarked row keeps the best icon's space with INVISIBLE, while the worst icon
		// is GONE.
		if (position == runData.getIntervalCalculator().maxSpeedIndex && enoughDataPoints) {
			holder.imgBest.setVisibility(ImageView.VISIBLE);
			holder.imgWorst.setVisibility(ImageView.GONE);
		} else if (position == runData.getIntervalCalculator().minSpeedIndex && enoughDataPoints){
			holder.imgBest.setVisibility(ImageView.GONE);
			holder.imgWorst.setVisibility(ImageView.VISIBLE);
		} else {
			holder.imgBest.setVisibility(ImageView.INVISIBLE);
			holder.imgWorst.setVisibility(ImageView.GONE);
		}

		if (bucket.voltooid) {
			holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.app_white));
		} else {
			holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.app_white));
		}

		return convertView;
	}

	public void toggle(int intervalType) {
		// Type 0 selects time first and any other value selects distance first. Rows already on
		// screen keep their old layout until they are bound again.
		this.showTijdFirst = intervalType == 0;
		Log.i("TijdMetenIntervalFragmentBase", "adapter mode: Tijd first = " + showTijdFirst);
	}

	static class ViewHolder {
		View view;

		TextView lblPrimary;
		TextView lblSecondary;
		TextView lblSpeed;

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
		// Returns the position, not the bucket.
		return position;
	}

	@Override public long getItemId(int position) {
		return position;
	}
}
