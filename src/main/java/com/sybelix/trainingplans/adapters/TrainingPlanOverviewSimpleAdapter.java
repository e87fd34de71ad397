/*
 * Binds enrollment summaries to overview rows, each with a weekday abbreviation, a day number, a
 * title and an image slot. Rows are recycled through a ViewHolder stored in the view's tag, so
 * getView resets visibility, colors and images that an earlier row may have left. Styling depends
 * on where the item's date falls relative to today and on whether its Id is -1. A completed item
 * gets a green round check loaded through Picasso after the date styling.
 */
package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel.InschrijvingSamenvatting;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.transformations.ColorTransformation;
import nl.sybelix.common.util.DateUtil;

/**
 * Adapter to show the training plan overview list
 */
public class TrainingPlanOverviewSimpleAdapter extends BaseAdapter {

    private List<InschrijvingSamenvatting> mInschrijvingSamenvattingen;

    private final Context mContext;
    private final Locale mLocale;

    public TrainingPlanOverviewSimpleAdapter(Context context, List<InschrijvingSamenvatting> inschrijvingen, Locale locale) {
        super();
        mInschrijvingSamenvattingen = inschrijvingen;

        mContext = context;
        mLocale = locale;
    }

    @Override
    public int getCount() {
        return mInschrijvingSamenvattingen.size();
    }

    @Override
    public Object getItem(final int position) {
        return mInschrijvingSamenvattingen.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;

        // A new row is inflated and given a holder through its tag; a recycled row reuses the
        // holder already attached.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.training_plan_overview_list_item, null);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        InschrijvingSamenvatting item = mInschrijvingSamenvattingen.get(position);
        // A load still running for the row this view showed before must not land here.
        Picasso.with(mContext).cancelRequest(holder.imgView);

        holder.lblDescription.setText(item.Titel);

        Date itemDate = item.Date;
        if (itemDate != null) {
            // A recycled view may have hidden the date labels
            holder.lblDateDayName.setVisibility(View.VISIBLE);
            holder.lblDateDayNumber.setVisibility(View.VISIBLE);
            // "EEE" gives the abbreviated weekday and "d" the unpadded day of month in mLocale, so
            // in English a Tuesday the 5th shows "Tue" and "5".
            holder.lblDateDayName.setText(new SimpleDateFormat("EEE", mLocale).format(itemDate));
            holder.lblDateDayNumber.setText(new SimpleDateFormat("d", mLocale).format(itemDate));

            // Today is checked first, then earlier days, then later days. Today's rows get bold
            // text, past rows normal text in the primary color, and future rows the secondary
            // color.
            if (DateUtil.areDatesOnSameDay(itemDate, new Date())) {
                holder.lblDescription.setTypeface(null, Typeface.BOLD);
                holder.lblDescription.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));

                if (item.Id == -1) {
                    holder.imgView.setVisibility(View.GONE);
                } else {
                    holder.imgView.setVisibility(View.VISIBLE);
                    // No check left by a recycled row; a completed workout gets its check below.
                    holder.imgView.setImageDrawable(null);
                }
            } else if (DateUtil.isDayBeforeToday(itemDate)) {
                holder.lblDescription.setTypeface(null, Typeface.NORMAL);
                holder.lblDescription.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(R.color.primary_text_default_material_light));
                holder.imgView.setVisibility(View.VISIBLE);

                if (item.Id == -1) {
                    // The image is forced to 24dp square before loading because Picasso's fit()
                    // sizes the image to the view's bounds.
                    ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
                    params.height = DpConverter.dpToPx(24f);
                    params.width = DpConverter.dpToPx(24f);
                    holder.imgView.setLayoutParams(params);

                    Picasso.with(mContext).load(R.drawable.check_round).transform(new ColorTransformation(mContext.getResources().getColor(R.color.app_green))).centerCrop().fit().into(holder.imgView);
                } else {
                    holder.imgView.setImageDrawable(null);
                }
            } else if (DateUtil.isDayAfterToday(itemDate)) {
                // Future rows are dimmed by using the secondary text color for the title and both
                // date labels.
                holder.lblDescription.setTypeface(null, Typeface.NORMAL);
                holder.lblDescription.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));
                holder.lblDateDayName.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));
                holder.lblDateDayNumber.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));

                if (item.Id == -1) {
                    holder.imgView.setVisibility(View.GONE);
                } else {
                    holder.imgView.setImageDrawable(null);
                }
            }
        } else {
            // Without a date, both date labels are hidden, leaving only the title and image.
            holder.lblDateDayName.setVisibility(View.GONE);
            holder.lblDateDayNumber.setVisibility(View.GONE);
        }

        // Runs after the date branches, so a completed item loads the check whatever its date,
        // replacing any drawable set above.
        if (item.IsCompleted) {
            ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();
            params.height = DpConverter.dpToPx(24f);
            params.width = DpConverter.dpToPx(24f);
            holder.imgView.setLayoutParams(params);

            Picasso.with(mContext).load(R.drawable.check_round).transform(new ColorTransformation(mContext.getResources().getColor(R.color.app_green))).centerCrop().fit().into(holder.imgView);
        }

        return view;
    }

    /**
     * Assigned at the start of each getView and used only within that call; each row's own holder
     * lives in its view tag.
     */
    private ViewHolder holder;

    /**
     * Caches the four child views found by id, so recycled rows skip the lookups.
     */
    public class ViewHolder {
        public View view;
        public TextView lblDateDayName;
        public TextView lblDateDayNumber;
        public TextView lblDescription;
        public ImageView imgView;

        ViewHolder(View view) {
            this.view = view;
            lblDateDayName = (TextView) view.findViewById(R.id.training_plan_overview_date_dayname);
            lblDateDayNumber = (TextView) view.findViewById(R.id.training_plan_overview_date_daynumber);
            lblDescription = (TextView) view.findViewById(R.id.training_plan_overview_description);
            imgView = (ImageView) view.findViewById(R.id.training_plan_overview_image);
        }
    }

}
