/*
 * Gives a ViewPager one page per point of interest, built in code each time the pager asks for a
 * position. instantiateItem adds the page to the container and returns the page itself as the key.
 * destroyItem removes that same view, and isViewFromObject matches by identity, so page and key
 * are one object. The small variant holds only the icon; the large one adds a bold name, a
 * description cut to two lines and a click handler.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.converters.DpConverter;

/**
 * One page per point of interest. A small page is just the POI's icon; a large page shows the
 * icon with the name and description, and a tap on it goes to the listener. Every page holds
 * R.id.poiImage, which ScalePageTransformer scales.
 */
public class CourseViewPagerAdapter extends PagerAdapter {

    public interface CourseViewFragmentListener {
        void pagerViewClicked(View view);
    }

    private final Context mContext;
    private final CourseViewFragmentListener mListener;
    private final List<EventRacesModel.PointOfInterestSummary> mPois;
    private final boolean mSmall;

    public CourseViewPagerAdapter(Context context, CourseViewFragmentListener listener, List<EventRacesModel.PointOfInterestSummary> pois, boolean small) {
        mContext = context;
        mListener = listener;
        mPois = pois;
        mSmall = small;
    }

    @Override
    public int getCount() {
        return mPois.size();
    }

    /**
     * No bounds check is made, so the position must lie within the list.
     */
    public EventRacesModel.PointOfInterestSummary getCurrentItem(int position) {
        return mPois.get(position);
    }

    /**
     * The position of the POI with this id, or 0 when it is not in the pager.
     */
    public int getIndexOfItem(int poiId) {
        for (int i = 0; i < mPois.size(); i++) {
            if (mPois.get(i).Id == poiId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EventRacesModel.PointOfInterestSummary poi = mPois.get(position);

        ImageView image = new ImageView(mContext);
        // Every page's icon carries this id, so code holding only the page view can find the icon
        // by id.
        image.setId(R.id.poiImage);
        image.setImageResource(poi.getIconId());

        LinearLayout page = new LinearLayout(mContext);
        page.setGravity(Gravity.CENTER);
        // A small page adds the image at its default wrap-content size and gets no click handler,
        // so taps on it do nothing here.
        if (mSmall) {
            page.addView(image);
        } else {
            int padding = DpConverter.dpToPx(8);
            page.setPadding(padding, padding, padding, padding);
            // The icon is fixed at 48 by 48 dp. The text column then takes the remaining width
            // through its zero width and weight of 1.
            page.addView(image, new LinearLayout.LayoutParams(DpConverter.dpToPx(48), DpConverter.dpToPx(48)));

            LinearLayout texts = new LinearLayout(mContext);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, 0, 0);
            TextView name = new TextView(mContext);
            name.setText(poi.Name);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(name);
            TextView description = new TextView(mContext);
            description.setText(poi.Description);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(description);
            page.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the tapped page view, not its position or POI.
                    mListener.pagerViewClicked(v);
                }
            });
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
