/*
 * Adapts tile items to GenericArrayAdapter. Each tile's Naam is shown as its text, and its Id is
 * used as the object id.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;

import nl.sybelix.common.api.models.HardloopspelTegelModel;
import nl.sybelix.common.ui.adapters.GenericArrayAdapter;

public class TegelArrayAdapter extends GenericArrayAdapter<HardloopspelTegelModel.HardloopspelTegel> {

    public TegelArrayAdapter(Context context, ArrayList<HardloopspelTegelModel.HardloopspelTegel> objects, int textViewResourceId) {
        super(context, objects, textViewResourceId);
    }

    @Override
    public void drawText(TextView textfield, HardloopspelTegelModel.HardloopspelTegel item) {
        textfield.setText(item.Naam);
    }

    @Override
    public long getObjectId(HardloopspelTegelModel.HardloopspelTegel item) {
        return item.Id;
    }

}
