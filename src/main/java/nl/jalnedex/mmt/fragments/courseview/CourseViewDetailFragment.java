/*
 * Shows the details of one course point of interest. newInstance packs its id, name, description
 * and optional image URL into the arguments, and onCreateView reads them back. The name becomes
 * the collapsing toolbar title, the description fills the text view and the image is loaded into
 * the backdrop. onPause loads the event's default top photo into the same backdrop through
 * PicassoWrapper, and onResume cancels that and reloads the point's image. This keeps the shared
 * backdrop in step with whichever screen is visible.
 */
package nl.jalnedex.mmt.fragments.courseview;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.picasso.PicassoWrapper;

public class CourseViewDetailFragment extends BaseFragment {
    private int mId;
    private String mTitle, mSummary, mImageUrl;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageView mImageSummary;

    public static CourseViewDetailFragment newInstance(EventRacesModel.PointOfInterestSummary poiSummary) {
        CourseViewDetailFragment f = new CourseViewDetailFragment();
        Bundle args = new Bundle();
        args.putInt("poiId", poiSummary.Id);
        args.putString("poiTitle", poiSummary.Name);
        args.putString("poiString", poiSummary.Description);
        // The image key is stored only when a URL exists, so mImageUrl reads back as null and
        // every image load in this class is skipped.
        if (poiSummary.ImageUrl != null) {
            args.putString("poiImage", poiSummary.ImageUrl);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Toolbar getToolbar() {
        View view = getView();
        // The toolbar lives inside this fragment's layout, so this returns null before the view is
        // created or after it is destroyed.
        return view != null ? (Toolbar) view.findViewById(R.id.toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        return mTitle;
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.course_view_detail_fragment, container, false);

        Bundle args = getArguments();
        // Without arguments all fields keep their defaults, and the title and summary are set to
        // null.
        if (args != null) {
            mId = args.getInt("poiId");
            mTitle = args.getString("poiTitle");
            mSummary = args.getString("poiString");
            mImageUrl = args.getString("poiImage");
        }
        AnalyticsWrapper.reportStartScreen(this.getString(R.string.analytics_screen_event_course_view_detail));

        mCollapsingToolbarLayout = (CollapsingToolbarLayout)v.findViewById(R.id.collapsing_toolbar);
        mCollapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.VisibleHeaderText);
        mCollapsingToolbarLayout.setTitle(mTitle);

        TextView txtSummary = (TextView)v.findViewById(R.id.course_view_detail_text_view);
        mImageSummary = (ImageView)v.findViewById(R.id.backdrop);
        txtSummary.setText(mSummary);
        // Without a URL the backdrop keeps whatever it already shows.
        if (mImageUrl != null) {
            Picasso.with(mContext).load(mImageUrl).fit().centerCrop().into(mImageSummary);
        }

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mImageSummary is null until onCreateView has run, so this check covers a resume before
        // the view exists.
        if (mImageUrl != null && mImageSummary != null) {
            // The default photo that onPause loads through PicassoWrapper must not land over it.
            PicassoWrapper.with(mContext).cancelRequest(mImageSummary);
            Picasso.with(mContext).load(mImageUrl).fit().centerCrop().into(mImageSummary);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set the default toolbar image in the PicassoWrapper.
        PicassoWrapper.with(mContext).load(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.TopPhotoUrl).into(mImageSummary);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the passed menu removes items added by the activity or other fragments, so this
        // screen shows none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
