/*
 * Lists schema summaries for level selection, reusing the overview row layout with its date labels
 * hidden so each row shows only the schema's Naam. Views are recycled through a ViewHolder kept in
 * the row's tag, and the row position doubles as the item id.
 */
package com.sybelix.trainingplans.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;

import java.util.List;

import nl.sybelix.common.api.models.SchemaModel.SchemaSamenvatting;

/**
 * Adapter to show the schema's for the training plan level selection
 */
public class TrainingPlanSelectLevelSimpleAdapter extends BaseAdapter {

    /**
     * Backs the count, the item lookups and each row's text; rows keep the order of the list
     * passed in.
     */
    private List<SchemaSamenvatting> mInschrijvingSamenvattingen;

    private final Context mContext;

    public TrainingPlanSelectLevelSimpleAdapter(Context context, List<SchemaSamenvatting> inschrijvingen) {
        super();
        mInschrijvingSamenvattingen = inschrijvingen;

        mContext = context;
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

        // A new row is inflated and its four child views are looked up once and stored in the tag;
        // a recycled row takes them from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.training_plan_overview_list_item, null);

            holder = new ViewHolder();
            holder.view = view;
            holder.lblDateDayName = (TextView) view.findViewById(R.id.training_plan_overview_date_dayname);
            holder.lblDateDayNumber = (TextView) view.findViewById(R.id.training_plan_overview_date_daynumber);
            holder.lblDescription = (TextView) view.findViewById(R.id.training_plan_overview_description);
            holder.imgView = (ImageView) view.findViewById(R.id.training_plan_overview_image);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        SchemaSamenvatting item = mInschrijvingSamenvattingen.get(position);

        // The shared layout's date labels are hidden on every bind, since nothing in a schema
        // summary fills them. The image view is left untouched.
        holder.lblDateDayName.setVisibility(View.GONE);
        holder.lblDateDayNumber.setVisibility(View.GONE);
        holder.lblDescription.setText(item.Naam);

        return view;
    }

    /**
     * Scratch space for the current getView call only; each row keeps its own holder in its tag.
     */
    private ViewHolder holder;

    /**
     * A static nested class, so holders keep no reference to the adapter; fields are filled in
     * getView rather than in a constructor.
     */
    static class ViewHolder {
        View view;
        TextView lblDateDayName;
        TextView lblDateDayNumber;
        TextView lblDescription;
        ImageView imgView;
    }

}
