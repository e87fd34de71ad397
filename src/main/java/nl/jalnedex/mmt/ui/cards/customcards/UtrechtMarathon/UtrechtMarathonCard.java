/*
 * A tile that opens ContactActivity when tapped. addCustomTile builds one with the given context
 * and places it in the grid. It uses the row and column from the tile summary, a width derived
 * from the screen width and column span, and a fixed mini height.
 */
package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import java.lang.reflect.Constructor;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.converters.DpConverter;

/**
 * Tile for the Utrecht Marathon
 */

public class UtrechtMarathonCard extends FrameLayout
{

    public UtrechtMarathonCard(Context context){
        super(context);
        init(context);
    }

    public UtrechtMarathonCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UtrechtMarathonCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls this. The tile layout is inflated into this view, and a tap starts
     * ContactActivity through the context the constructor received.
     */
    private void init(final Context context) {
        inflate(getContext(), R.layout.tile_utrecht_marathon, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent displayActivity = new Intent(getContext(), ContactActivity.class);
                context.startActivity(displayActivity);
            }
        });
    }

    public static void addCustomTile(final Context appContext, EventConfigurationModel.EventTileSummary customtile, GridLayout grid, Point screenSize)
    {
        // Any exception while building or placing the tile is caught and ignored. In that case the
        // grid simply has no tile.
        try {
            Constructor<UtrechtMarathonCard> ctor = UtrechtMarathonCard.class.getConstructor(Context.class);

            FrameLayout card = (FrameLayout) ctor.newInstance(new Object[]{appContext});

            // Integer division happens before the multiplication. For example, 1080 px on 4
            // columns with span 2 gives 270 * 2 = 540, and on 7 columns it gives 154 * 2 = 308.
            int tileGridWidthArea = screenSize.x / grid.getColumnCount() * customtile.ColumnSpan;
            GridLayout.Spec rowSpec =  GridLayout.spec(customtile.RowStart, customtile.RowSpan, GridLayout.FILL);
            GridLayout.Spec colSpec =  GridLayout.spec(customtile.ColumnStart, customtile.ColumnSpan, GridLayout.FILL);

            GridLayout.LayoutParams gridLayProperties = new GridLayout.LayoutParams(rowSpec , colSpec);
            // 8 dp is taken off the span width, while the margins add 2 dp on each side.
            gridLayProperties.width =  tileGridWidthArea - DpConverter.dpToPx(8);
            gridLayProperties.setMargins(DpConverter.dpToPx(2), DpConverter.dpToPx(2), DpConverter.dpToPx(2), DpConverter.dpToPx(2));
            // The height comes from an integer resource in dp, converted to pixels.
            gridLayProperties.height = DpConverter.dpToPx(appContext.getResources().getInteger(R.integer.tile_sizemode_mini_height));
            //Make sure tile is only added once
            if (card.getParent() == null) {
                grid.addView(card, gridLayProperties);
            }
        }
        catch(Exception e)
        {
        }
    }
 }
