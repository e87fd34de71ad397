/*
 * Landing screen of a multi-event app: it lists the parent configuration's sub-events and lets the
 * user pick one. Tapping a row stores that configuration id in settings and switches to
 * MainActivity. Sort chips and menu items reorder the adapter by date, name, city or distance from
 * the last known position, and the search view filters it. The first location fix is saved to
 * mLastKnownLatLng and to settings, after which listening stops. The list is rebuilt whenever an
 * EventConfigurationModel is posted on EventBus, which BaseActivity registers for while the
 * activity is started.
 */
package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.transition.Fade;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.ui.adapters.MultiEventListAdapter;
import nl.jalnedex.mmt.ui.controls.FirstItemMaxListView;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.ColorUtil;

public class MultiEventActivity extends BaseActivity implements LocationUpdateListener {
    private MultiEventListAdapter mAdapter;
    private FirstItemMaxListView mListView;
    private LinearLayout mSortLayout;
    private TextView mSortDate;
    private TextView mSortName;
    private TextView mSortLocation;
    private TextView mSortNearMe;
    /**
     * Position used for distance sorting. It is seeded from settings in onCreate and replaced by
     * each non-null fix.
     */
    private LatLng mLastKnownLatLng;
    private MenuItem mSearchItem;
    private SearchView mSearchView;
    /**
     * Shown instead of the list when there are no sub-events or a search matches nothing.
     */
    private FrameLayout mEmptyView;

    @Override
    protected void onStart() {
        super.onStart();

        // Tracking and listening start on every onStart; onStop calls only stopListening.
        mApp.startGpsTracking(this);
        mApp.getLocationManager().init(this);
        mApp.getLocationManager().tryStartListening(this);
    }

    @Override
    protected void onStop(){
        super.onStop();

        mApp.getLocationManager().stopListening();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not return, so the rest of onCreate still runs before the activity closes.
        if(!mApp.ConfigurationFactory().getParentModel().Configuration.IsMultiEventApp) {
            finish();
        }

        setContentView(R.layout.multi_event_activity);
        setLastKnownLatLng(mApp.getLatLngFromSettings());

        ActionBar actionbar = this.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
            // With a current event id of 0 the home/up button is turned off; any other id turns it
            // on.
            if(mApp.ConfigurationFactory().getParentModel().Configuration.IsMultiEventApp &&
                    mApp.getSettings().getCurrentEventId() == 0) {
                actionbar.setDisplayHomeAsUpEnabled(false);
                actionbar.setHomeButtonEnabled(false);
            } else {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
            }
        }

        // setStatusBarColor exists from API 21, so older versions keep the default bar. The brand
        // colour is darkened before use.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ColorUtil.darken(getResources().getColor(R.color.brand_background_dark)));
        }

        mListView = (FirstItemMaxListView) findViewById(R.id.multi_event_listview);
        mSortLayout = (LinearLayout) findViewById(R.id.multi_event_sort_layout);

        // Row height and maximum height in pixels, converted from 150 dp and 250 dp.
        mListView.setItemHeight(DpConverter.dpToPx(150));
        mListView.setItemMaxHeight(DpConverter.dpToPx(250));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                FrameLayout progressBarContainer = (FrameLayout) view.findViewById(R.id.multi_event_list_progress_container);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.multi_event_list_progress);

                if(progressBar != null) {
                    Drawable progressBarColor = progressBar.getIndeterminateDrawable();
                    progressBarColor.setColorFilter(getResources().getColor(R.color.brand_background_dark), PorterDuff.Mode.MULTIPLY);

                    progressBarContainer.setVisibility(View.VISIBLE);
                }

                final int configId = mAdapter.getItem(position).Configuration.Id;
                mApp.getSettings().setCurrentMultiEventId(configId);

                Intent intent = new Intent(MultiEventActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Called after finish so the default close animation is replaced by a cross-fade.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        mEmptyView = (FrameLayout)findViewById(R.id.multi_event_empty_view);
        // With an empty view set, the list view shows mEmptyView whenever the adapter has no
        // items.
        mListView.setEmptyView(mEmptyView);

        setListView();

        mSortDate = (TextView) findViewById(R.id.multi_event_text_date);
        mSortName = (TextView) findViewById(R.id.multi_event_text_name);
        mSortLocation = (TextView) findViewById(R.id.multi_event_text_location);
        mSortNearMe = (TextView) findViewById(R.id.multi_event_text_nearme);

        mSortDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each chip click resets all four chips to the transparent badge, highlights the
                // tapped one, then sorts ascending by EventDateUtc.
                setAllSortingButtonsToDefault();
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));
                mAdapter.fixedSort(new Comparator<EventConfigurationModel>() {
                    @Override
                    public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
                        return lhs.Configuration.EventDateUtc.compareTo(rhs.Configuration.EventDateUtc);
                    }
                });
            }
        });

        mSortName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllSortingButtonsToDefault();
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));
                // String.compareTo is case-sensitive, so a name starting with "b" sorts after one
                // starting with "Z".
                mAdapter.fixedSort(new Comparator<EventConfigurationModel>() {
                    @Override
                    public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
                        return lhs.Configuration.Name.compareTo(rhs.Configuration.Name);
                    }
                });
            }
        });

        mSortLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllSortingButtonsToDefault();
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));
                // Ascending by City, with the same case-sensitive ordering as the name sort.
                mAdapter.fixedSort(new Comparator<EventConfigurationModel>() {
                    @Override
                    public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
                        return lhs.Configuration.City.compareTo(rhs.Configuration.City);
                    }
                });
            }
        });

        mSortNearMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares sortNearMe with the location menu item.
                sortNearMe();
            }
        });

        // The Fade exit transition is set only on Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition exitTrans = new Fade();
            getWindow().setExitTransition(exitTrans);
        }

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_multi_event_landing));
    }

    private void setAllSortingButtonsToDefault() {
        mSortDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
        mSortName.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
        mSortLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
        mSortNearMe.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
    }

    /**
     * Visibility depends only on the parent model's SubEvents: null or empty shows the empty view.
     * Each call builds a new adapter and sets it on the list.
     */
    public void setListView() {
        if(mApp.ConfigurationFactory().getParentModel().SubEvents == null || mApp.ConfigurationFactory().getParentModel().SubEvents.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);

        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }

        mAdapter = new MultiEventListAdapter(this, mListView, R.layout.multi_event_list_item, mApp);
        mListView.setAdapter(mAdapter);
    }

    /**
     * EventBus calls this when an EventConfigurationModel is posted, and the list is rebuilt.
     */
    @SuppressWarnings("unused")
    public void onEvent(EventConfigurationModel eventConfigurationModel) {
        setListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_event_actions, menu);

        mSearchItem = menu.findItem(R.id.multi_event_action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        // Filtering runs on every text change and on submit, and the listener shows the empty view
        // when the filter returns 0 matches. Returning false leaves the SearchView's own handling
        // in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public Filter.FilterListener mFilterListener = new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    if(count == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.INVISIBLE);

                    } else {
                        mEmptyView.setVisibility(View.INVISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                }
            };

            @Override
            public boolean onQueryTextSubmit(String s) {
                mAdapter.getFilter().filter(s, mFilterListener);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mAdapter.getFilter().filter(s, mFilterListener);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        else if (itemId == R.id.multi_event_action_sort) {
            // Toggles the sort chip row between VISIBLE and GONE.
            mSortLayout.setVisibility(mSortLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        else if (itemId == R.id.multi_event_action_location) {
            sortNearMe();
        }
        // Every branch falls through to BaseActivity.onOptionsItemSelected, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The near-me chip is highlighted in every case, but sorting happens only when a position is
     * known; without one the order stays as it was.
     */
    private void sortNearMe() {
        setAllSortingButtonsToDefault();
        mSortNearMe.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));

        if(mLastKnownLatLng != null) {
            mAdapter.fixedSort(new Comparator<EventConfigurationModel>() {
                @Override
                public int compare(EventConfigurationModel lhs, EventConfigurationModel rhs) {
                    // Distances are computed from mLastKnownLatLng on each comparison, which gives
                    // ascending distance from that point.
                    Coordinate lastCoord = new Coordinate(mLastKnownLatLng.latitude, mLastKnownLatLng.longitude);
                    Float dist1 = CoordinateUtil.distance(lastCoord, new Coordinate(lhs.Configuration.Latitude, lhs.Configuration.Longitude));
                    Float dist2 = CoordinateUtil.distance(lastCoord, new Coordinate(rhs.Configuration.Latitude, rhs.Configuration.Longitude));
                    return dist1.compareTo(dist2);
                }
            });
        }
    }

    @Override
    public void onSignalReceived(Location location) {
        // One fix is enough: the position is kept and listening stops until the next onStart.
        setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        mApp.getLocationManager().stopListening();
    }

    @Override
    public void onLocationChanged(Location location) {
        setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        mApp.getLocationManager().stopListening();
    }

    /**
     * Status and provider changes are ignored.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {}
    /**
     * A null position is ignored, so the previous value and the saved setting both stay.
     */
    private void setLastKnownLatLng(LatLng latLng) {
        if(latLng != null) {
            mLastKnownLatLng = latLng;
            mApp.saveLatLngToSettings(latLng);
        }
    }
}
