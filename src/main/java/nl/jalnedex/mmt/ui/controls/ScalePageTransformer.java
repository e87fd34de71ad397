/*
 * Scales each page's image by its distance from the centre of the pager.
 */
package nl.jalnedex.mmt.ui.controls;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import nl.jalnedex.mmt.R;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        ImageView img = (ImageView) view.findViewById(R.id.poiImage);

        // Position 0 gives 1, ±0.5 gives 0.5, and ±1 gives 0.
        float normalizedposition = Math.abs(Math.abs(position) - 1);
        img.setScaleX(normalizedposition);
        img.setScaleY(normalizedposition);
    }

}
