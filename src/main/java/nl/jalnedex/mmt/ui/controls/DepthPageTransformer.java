package nl.jalnedex.mmt.ui.controls;

import android.support.v4.view.ViewPager;
import android.view.View;

import nl.jalnedex.mmt.R;

/**
 * Gives a parallax slide to pages that contain activityMapView. Every other page keeps the default
 * slide.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        View mapView = view.findViewById(R.id.activityMapView);
        if (mapView != null) {
            // Worked example: for a 1080 px page at position 0.5, the map is shifted by -540 px.
            // At position 1 it is shifted a full page width.
            int pageWidth = view.getWidth();
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                mapView.setTranslationX(0);
            } else if (position <= 1) { // (0,1]
                // Shift the map against the page movement (parallax effect)
                mapView.setTranslationX(pageWidth * -position);
            }
        }
    }
}
