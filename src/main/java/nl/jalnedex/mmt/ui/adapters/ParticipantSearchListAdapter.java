/*
 * Shows participant registrations as search rows with a name and a description. The list given to
 * the constructor is both the ArrayAdapter's backing list and mParticipants. setParticipants and
 * add therefore change that caller-owned list in place. Each row keeps its two text views as view
 * tags keyed by their ids, so a recycled row skips findViewById.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class ParticipantSearchListAdapter extends ArrayAdapter<Registration> {

    private final Context mContext;
    protected LayoutInflater mLayoutInflater = null;
    /**
     * Count, items and row content are all read from this list, which is the same object passed to
     * super.
     */
    protected List<Registration> mParticipants;

    public ParticipantSearchListAdapter(final Context context, final int textViewResourceId, final List<Registration> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mParticipants = objects;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        TextView racerName;
        TextView racerDescription;

        if (convertView == null) {
            // Inflating against the parent without attaching it lets the row's layout params take
            // effect.
            convertView = mLayoutInflater.inflate(R.layout.live_tracking_search_row, parent, false);

            racerName = (TextView) convertView.findViewById(R.id.start_participant_search_name);
            racerDescription = (TextView) convertView.findViewById(R.id.start_participant_search_description);

            // Tags are keyed by resource id, so one view holds both cached text views without a
            // holder class.
            convertView.setTag(R.id.start_participant_search_name, racerName);
            convertView.setTag(R.id.start_participant_search_description, racerDescription);

        } else {
            racerName = (TextView) convertView.getTag(R.id.start_participant_search_name);
            racerDescription = (TextView) convertView.getTag(R.id.start_participant_search_description);
        }

        // The position stays below mParticipants.size(), which is what getCount reports.
        final Registration participant = mParticipants.get(position);

        racerName.setText(participant.DisplayName);
        racerDescription.setText(participant.Description);

        return convertView;
    }

    /**
     * Items are copied into the existing list rather than replacing it. If arrayList is that same
     * list, clear() empties it first and the result is empty.
     */
    public void setParticipants(final List<Registration> arrayList) {
        mParticipants.clear();
        mParticipants.addAll(arrayList);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes to it change what the adapter shows.
     */
    public List<Registration> getParticipants() {
        return this.mParticipants;
    }

    @Override
    public int getCount() {
        return mParticipants.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public void add(final Registration object) {
        // Skips registrations already present, as judged by equals. super.add appends to the
        // backing list, which is mParticipants.
        if (!mParticipants.contains(object)) {
            super.add(object);
        }
    }

    @Override
    public Registration getItem(final int position) {
        return mParticipants.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }
}
