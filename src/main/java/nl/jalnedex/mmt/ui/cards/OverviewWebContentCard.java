/*
 * Shows a tile with a remote image and an optional title. Each constructor inflates the layout and
 * keeps references to the progress bar, image, title and white overlay. onLoad fills them from the
 * tile summary, choosing the image scaling from ImageSizeMode.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.picasso.PicassoWrapper;

public class OverviewWebContentCard extends FrameLayout implements LoadTile {

    private ProgressBar mProgressBar;
    private ImageView thumbnail;
    private TextView txtTitle;
    /**
     * Constructor context, passed to PicassoWrapper when loading the image.
     */
    private Context mContext;
    private View mOverlayWhiteView;

    public OverviewWebContentCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        setup();
    }

    public OverviewWebContentCard(Context context) {
        super(context);

        mContext = context;
        setup();
    }

    public OverviewWebContentCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        setup();
    }

    private void setup()
    {
        View v = inflate(getContext(), R.layout.tile_web_content, this);

        mProgressBar = (ProgressBar) v.findViewById(R.id.tile_generic_progress_indicator);
        thumbnail = (ImageView) v.findViewById(R.id.tile_web_content_image);
        txtTitle = (TextView) v.findViewById(R.id.tile_web_content_header_title);
        mOverlayWhiteView = v.findViewById(R.id.tile_web_content_white_overlay);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // With a null summary nothing changes, and the progress indicator keeps showing.
        if (tileSummary != null) {
            mProgressBar.setVisibility(GONE);
            if (tileSummary.ImageUrl != null) {
                // Mode 1 fits the whole image inside the view. Any other value crops it to fill
                // the view.
                if (tileSummary.ImageSizeMode == 1)
                    PicassoWrapper.with(mContext).load(tileSummary.ImageUrl).fit().centerInside().into(thumbnail);
                else
                    PicassoWrapper.with(mContext).load(tileSummary.ImageUrl).fit().centerCrop().into(thumbnail);
            }

            // The white overlay is shown only when there is a title. A null title hides the
            // overlay but leaves any earlier title text in place.
            if(tileSummary.Title != null) {
                txtTitle.setText(tileSummary.Title);
                mOverlayWhiteView.setVisibility(VISIBLE);
            } else {
                mOverlayWhiteView.setVisibility(GONE);
            }
        }

    }
}
