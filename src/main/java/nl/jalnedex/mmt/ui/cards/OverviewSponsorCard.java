/*
 * Shows one sponsor tile: the card inflates its layout when constructed, and onLoad later fills
 * the image from the tile summary and, when the summary has a Url, makes the card open that Url in
 * a BrowserFragment. ImageSizeMode picks the scaling: 1 keeps the whole image inside the view, and
 * any other value crops it to fill the view. Calling onLoad with a null summary leaves the card as
 * inflated, with no image and no click handling.
 */
package nl.jalnedex.mmt.ui.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

public class OverviewSponsorCard extends FrameLayout implements LoadTile {
    /**
     * Kept so that onLoad can hand the same Context to PicassoWrapper after construction.
     */
    private Context mContext;
    private View mView;
    private ImageView mImageview;

    public OverviewSponsorCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewSponsorCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewSponsorCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        // With this card passed as root, inflate attaches the layout's views under this
        // FrameLayout and returns the root, so mView is the card itself and the later click
        // listener covers the whole card.
        mView = View.inflate(mContext, R.layout.tile_sponsor, this);
        mImageview = (ImageView) mView.findViewById(R.id.tile_sponsor_image);
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {

        if (tileSummary != null && tileSummary.ImageUrl != null) {
            // For example, ImageSizeMode 1 takes centerInside, so a wide logo shows whole with
            // empty bands, while 0 or 2 take the centerCrop branch and trim the edges.
            if (tileSummary.ImageSizeMode == 1) {
                PicassoWrapper.with(mContext)
                        .load(tileSummary.ImageUrl)
                        .fit()
                        .centerInside()
                        .into(mImageview);
            } else {
                PicassoWrapper.with(mContext)
                        .load(tileSummary.ImageUrl)
                        .fit()
                        .centerCrop()
                        .into(mImageview);
            }

        }
        // The listener is only set when Url is non-empty; otherwise the card gets no click handler
        // from this call.
        if (tileSummary != null && StringUtil.isNotNullOrEmpty(tileSummary.Url)) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click can come after the fragment is detached, and getActivity() is null
                    // then; the cast expects the host activity to be a BaseActivity.
                    if (fragment != null && fragment.getActivity() != null) {
                        ((BaseActivity) fragment.getActivity()).replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(tileSummary.Title, tileSummary.Url, false));
                    }
                }
            });
        }
    }
}
