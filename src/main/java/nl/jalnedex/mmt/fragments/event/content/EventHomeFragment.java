/*
 * Builds the event's home screen: a collapsing header with backdrop images, a call-to-action
 * button, a grid of tiles described by the event configuration, and a notifications badge in the
 * toolbar. Every onResume reloads the backdrop, the button, the tiles and the notifications, in
 * that order. Each tile's card class is looked up in a static table by tile type and built through
 * its Context constructor. Loading notifications is asynchronous: on success it stores the model
 * and invalidates the options menu, which rebuilds the badge and recomputes the unread count
 * against a count kept in shared preferences. While started, the fragment is registered on the
 * default EventBus, so configuration and notification events run the same reload paths.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.api.models.EventConfigurationModel.EventTileType;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.core.ui.Navigation.MenuItems;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.jalnedex.mmt.interfaces.events.NotificationEvent;
import nl.jalnedex.mmt.ui.cards.OverviewAboutEventCard;
import nl.jalnedex.mmt.ui.cards.OverviewCountdownCard;
import nl.jalnedex.mmt.ui.cards.OverviewCourseMapCard;
import nl.jalnedex.mmt.ui.cards.OverviewFacebookCard;
import nl.jalnedex.mmt.ui.cards.OverviewLiveTrackingCard;
import nl.jalnedex.mmt.ui.cards.OverviewNewsCard;
import nl.jalnedex.mmt.ui.cards.OverviewPhotosCard;
import nl.jalnedex.mmt.ui.cards.OverviewProfileCard;
import nl.jalnedex.mmt.ui.cards.OverviewSponsorCard;
import nl.jalnedex.mmt.ui.cards.OverviewTrainingCard;
import nl.jalnedex.mmt.ui.cards.OverviewTwitterCard;
import nl.jalnedex.mmt.ui.cards.OverviewVideosCard;
import nl.jalnedex.mmt.ui.cards.OverviewWeatherCard;
import nl.jalnedex.mmt.ui.cards.OverviewWebContentCard;
import nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon.UtrechtMarathonCard;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.EventNewsModel;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ColorUtil;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.SharedPreferencesHelper;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventHomeFragment extends BaseFragment {

    /**
     * Maps the integer value of each EventTileType to the card view class built for it. A tile
     * whose type has no entry is not shown. LiveTracking and TrackActivity both map to the same
     * card class. Each class needs a public constructor taking a Context and must extend
     * FrameLayout, because setTilesToUi builds it by reflection and casts the result.
     */
    private static final SparseArray<Class<?>> MAP_LAYOUTS;

    static {
        MAP_LAYOUTS = new SparseArray<>();
        MAP_LAYOUTS.put(EventTileType.EventInfo.getValue(), OverviewAboutEventCard.class); // "About the event"
        MAP_LAYOUTS.put(EventTileType.CourseMap.getValue(), OverviewCourseMapCard.class); // "Course map"
        MAP_LAYOUTS.put(EventTileType.News.getValue(), OverviewNewsCard.class); // "Updates"
        MAP_LAYOUTS.put(EventTileType.Sponsor.getValue(), OverviewSponsorCard.class); // "Sponsors"
        MAP_LAYOUTS.put(EventTileType.Photos.getValue(), OverviewPhotosCard.class); // "Photos"
        MAP_LAYOUTS.put(EventTileType.Videos.getValue(), OverviewVideosCard.class); // "Videos"
        MAP_LAYOUTS.put(EventTileType.Facebook.getValue(), OverviewFacebookCard.class); // "Facebook"
        MAP_LAYOUTS.put(EventTileType.Twitter.getValue(), OverviewTwitterCard.class); // "Twitter"
        MAP_LAYOUTS.put(EventTileType.Weather.getValue(), OverviewWeatherCard.class); // "Weather"
        MAP_LAYOUTS.put(EventTileType.WebContent.getValue(), OverviewWebContentCard.class); // "CUSTOM WEBCONTENT"
        MAP_LAYOUTS.put(EventTileType.Profile.getValue(), OverviewProfileCard.class); // "PROFILE"
        MAP_LAYOUTS.put(EventTileType.TrainingPlans.getValue(), OverviewTrainingCard.class); // "TRAINING"
        MAP_LAYOUTS.put(EventTileType.LiveTracking.getValue(), OverviewLiveTrackingCard.class); // "LIVE TRACKING"
        MAP_LAYOUTS.put(EventTileType.TrackActivity.getValue(), OverviewLiveTrackingCard.class);
        MAP_LAYOUTS.put(EventTileType.CountDown.getValue(), OverviewCountdownCard.class); // "COUNTDOWN"
    }

    /**
     * Holds the whole configuration model, not just a tile list; it is reread from mApp on every
     * loadTilesFromConfig, and its Tiles list drives the grid.
     */
    private EventConfigurationModel mTileSummaryList;
    /**
     * Last notifications fetched by loadNotifications. It is null until the first successful
     * response, and while null the badge count is 0.
     */
    private EventNewsModel mEventNotificationModel;
    /**
     * Unread count shown on the badge and passed to EventUpdatesFragment. It is recomputed by
     * calculateNotifsCounter each time the options menu is created.
     */
    private int mNotifsCounter;
    private Button mCtaButton;
    private GridLayout mGridLayout;
    private Toolbar mToolbar;

    /**
     * One listener is shared by all grid tiles. It depends on each tile view carrying its
     * EventTileSummary as its tag, which setTilesToUi sets before attaching this listener.
     */
    private final OnClickListener mOnTileClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final EventConfigurationModel.EventTileSummary eventTileItem = (EventConfigurationModel.EventTileSummary) v.getTag();
            MenuItems menuItem = eventTileItem.menuItem();
            Log.i("HomeFragment", "onClick tile");

            // For WebContent tiles, a URL containing "external" or ending in "pdf" is handed to
            // another app through ACTION_VIEW and the method returns. Any other URL replaces the
            // container with an in-app BrowserFragment and then still falls through to the
            // menu-item check below.
            if (eventTileItem.Type == EventConfigurationModel.EventTileType.WebContent.getValue()) {
                // external links and PDFs are opened outside the app
                if (eventTileItem.Url.contains("external") || eventTileItem.Url.endsWith("pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(eventTileItem.Url));
                    startActivity(intent);
                    return;
                } else {
                    mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(eventTileItem.Title, eventTileItem.Url, true));
                }
            }

            // check if the tile has a link with the menu and if so, call the MenuListener with the desired screen
            if (menuItem != null) {
                // The analytics label is the prefix string followed by the menu item's name.
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_event_home_tile_prefix) + menuItem.toString());
                mMenuListener.MenuItemSelected(menuItem);
            } else {
                // IF THESE ARE ALSO NO GENERIC WEB TILES: CHECK THIS CASE
                Log.e("EventHomeFragment", "Tile does not have menuItem attached.");
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the onEvent handlers below only
        // run while the fragment is started.
        EventBus.getDefault().register(this);

        // Enables onCreateOptionsMenu, which builds the notifications badge.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_home_fragment, null);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_home));

        // These views are kept in fields because the onResume steps fill them later; onResume
        // relies on onCreateView having run first.
        mGridLayout = (GridLayout) v.findViewById(R.id.event_home_grid_layout);

        mCtaButton = (Button) v.findViewById(R.id.main_cta_button);

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.InvisibleHeaderText);
            // The collapsed title is the configured event name; the expanded state uses the
            // InvisibleHeaderText style.
            collapsingToolbarLayout.setTitle(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name);
        }

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.event_home_coordinatorlayout);
        // The status bar behind the coordinator layout gets a darkened shade of the brand's dark
        // background color.
        coordinatorLayout.setStatusBarBackgroundColor(ColorUtil.darken(getResources().getColor(R.color.brand_background_dark)));

        // SHOW SPONSORING MESSAGE?
        LinearLayout poweredByContainer = (LinearLayout) v.findViewById(R.id.event_home_sponsor_message);
        // The powered-by message shows when the configured AppEdition is 0 or the event id
        // resource equals either of two fixed ids. Otherwise it is GONE and takes no space, though
        // its click listener is attached in both cases.
        if ((mApp.ConfigurationFactory().getEventConfigurationModel().AppEdition == 0) || (getResources().getInteger(R.integer.config_event_id) == 1147) || (getResources().getInteger(R.integer.config_event_id) == 1164)) {
            poweredByContainer.setVisibility(View.VISIBLE);
        } else {
            poweredByContainer.setVisibility(View.GONE);
        }
        poweredByContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the page in a browser, with a language path segment from the user's LCID
                // appended to the base address; an unmapped LCID appends nothing.
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://eventmanager.example" + GetLanguageCodeForEventManager(mApp.getLCID())));
                startActivity(browserIntent);
            }
        });

        return v;
    }

    /**
     * Maps an LCID string to a language path segment: "1043" gives "/nl/", "3082" gives "/es/",
     * "1041" gives "/ja/", and any other value gives the empty string. A null lcid throws
     * NullPointerException, since Java switches on strings reject null.
     */
    private String GetLanguageCodeForEventManager(final String lcid) {
        String s = "";
        switch (lcid) {
            case "1043":
                s = "/nl/";
                break;
            case "3082":
                s = "/es/";
                break;
            case "1041":
                s = "/ja/";
                break;
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("HomeFragment", "onResume");

        // loadBackdrop and setCtaButton only read the configuration, and loadTilesFromConfig
        // rebuilds the grid at once. loadNotifications starts a network call whose result
        // refreshes the menu later. Because all four run on every resume, coming back from another
        // screen refreshes the button state and the tiles.
        loadBackdrop();
        setCtaButton();
        loadTilesFromConfig();
        loadNotifications();
    }

    @Override
    public void onDestroyView() {
        // Clears the tile views before the hierarchy is torn down. setTilesToUi also clears before
        // adding, so tiles are not duplicated across resumes.
        mGridLayout.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater != null && menu != null) {
            inflater.inflate(R.menu.home_actions, menu);
            final MenuItem menuItem = menu.findItem(R.id.action_notifs);
            if (menuItem != null) {
                // The notifications item gets a custom action view, so its badge views can be
                // looked up below.
                MenuItemCompat.setActionView(menuItem, R.layout.action_bar_notification_icon);

                final View notifsBadge = menuItem.getActionView();
                // The count must be ready before the badge is filled. It uses whichever
                // notifications model was fetched last, so before the first response it is 0.
                calculateNotifsCounter();

                if(notifsBadge != null) {
                    final TextView mNotifCounterBtn = (TextView) notifsBadge.findViewById(R.id.notifs_counter);
                    final ImageView img = (ImageView) notifsBadge.findViewById(R.id.notifs_icon);
                    notifsBadge.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The updates screen receives the unread count as it stands when the
                            // badge is tapped.
                            mFragmentListener.replaceFragment(R.id.main_activity_container,
                                    EventUpdatesFragment.newInstance(4, mNotifsCounter), true);

                        }
                    });

                    int imgResourceId = 0;
                    // A count above 0 shows the number and the filled icon; for example, 7 shows
                    // "7". A count of 0 hides the text with INVISIBLE, which keeps its space, and
                    // shows the empty icon.
                    if (mNotifsCounter > 0) {
                        mNotifCounterBtn.setVisibility(View.VISIBLE);
                        mNotifCounterBtn.setText(String.valueOf(mNotifsCounter));
                        imgResourceId = R.drawable.ic_notifications;
                    } else if (mNotifsCounter == 0) {
                        mNotifCounterBtn.setVisibility(View.INVISIBLE);
                        imgResourceId = R.drawable.ic_notifications_none;
                    }
                    img.setImageResource(imgResourceId);

                    // getResources needs an attached fragment, so the white tint is only applied
                    // while added.
                    if (isAdded()) {
                        img.getDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                    }
                }

                // The super call is reached only when the notifications item exists in the
                // inflated menu.
                super.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    private void loadNotifications() {
        // On success the model is stored and the activity rebuilds its options menu, which runs
        // onCreateOptionsMenu and recalculates the badge. If the fragment has no activity, the
        // model is still stored and is used when the menu is next created. A failure is only
        // logged, so the previous model and count stay in place.
        MmtRetrofitApiClient.getEventInfoService().getEventNotifications(mApp.getEventId(), new CancelableCallback<EventNewsModel>() {
            @Override
            public void onSuccess(EventNewsModel eventNotificationModel, Response response) {
                mEventNotificationModel = eventNotificationModel;
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                Log.e(getClass().getName(), error.toString());
            }
        });
    }

    /**
     * The badge shows how far the item count exceeds the stored notifications count. Example: 12
     * items with a count of 5 give 7. If the count is 12 or more, or no items are loaded, it gives
     * 0. The count is 0 when no activity is attached.
     */
    private void calculateNotifsCounter() {
        int oldCounter = 0;
        Activity activity = getActivity();
        if (activity != null) {
            oldCounter = SharedPreferencesHelper.getNotificationsCount(getActivity());
        }
        int newCounter;

        if (mEventNotificationModel != null && mEventNotificationModel.Items != null) {
            newCounter = mEventNotificationModel.Items.size();

            if (newCounter > oldCounter) {
               mNotifsCounter = newCounter - oldCounter;
            } else {
                mNotifsCounter = 0;
            }
        } else {
            mNotifsCounter = 0;
        }
    }

    private void loadBackdrop() {
        final EventConfigurationModel config = mApp.ConfigurationFactory().getEventConfigurationModel();
        // getView is used here, so this must run after onCreateView, which onResume guarantees.
        ImageView imageView = (ImageView) getView().findViewById(R.id.backdrop);
        ImageView whiteImageView = (ImageView) getView().findViewById(R.id.header_image);
        // Tapping the header image always goes to the EventAbout screen, even when no image was
        // loaded into it.
        whiteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mMenuListener.MenuItemSelected(Navigation.MenuItems.EventAbout);
            }
        });

        // Each image loads only when its URL is set; otherwise the view keeps what the layout gave
        // it. The backdrop is scaled with fit and centerCrop, so it fills the view and may be
        // cropped. The header image uses centerInside, so the whole image stays visible.
        if (imageView != null && config.Configuration.TopPhotoUrl != null) {
            PicassoWrapper.with(mContext)
                    .load(config.Configuration.TopPhotoUrl)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }
        if (config.Configuration.MenuPhotoUrl != null) {
            PicassoWrapper.with(mContext)
                    .load(config.Configuration.MenuPhotoUrl)
                    .fit()
                    .centerInside()
                    .into(whiteImageView);
        }
    }

    private void loadTilesFromConfig() {
        // The configuration is reread here so that a configuration event posted on the bus brings
        // in the new tile list.
        mTileSummaryList = mApp.ConfigurationFactory().getEventConfigurationModel();
        setTilesToUi();
    }

    private void setTilesToUi() {
        // Removing all children first makes this safe to call repeatedly, for example from
        // onResume and from onEvent.
        mGridLayout.removeAllViews();

        // The screen size sets the tile widths below and is also passed to the custom card.
        Point screenSize = ScreenUtil.getScreenSize(mContext);

        for (final EventConfigurationModel.EventTileSummary tile : mTileSummaryList.Tiles) {
            FrameLayout tileView;

            // web content tile "112" of event 1618 is shown as a custom card
            if (mApp.getEventId() == 1618 && (tile.Type == EventTileType.WebContent.getValue()) && StringUtil.isNotNullOrEmpty(tile.Title) && tile.Title.equals("112")) {
                // The custom card adds itself to the grid. This method sets no tag, no click
                // listener and no LoadTile handling for it.
                UtrechtMarathonCard.addCustomTile(mContext, tile, mGridLayout, screenSize);
            } else {
                // A tile type with no entry in MAP_LAYOUTS is skipped without a log message.
                if (MAP_LAYOUTS.get(tile.Type) != null) {
                    tileView = null;
                    try {
                        // Any reflection failure is printed and leaves tileView null, so that tile
                        // is skipped and the others are still built.
                        Constructor<?> constructor = MAP_LAYOUTS.get(tile.Type).getConstructor(Context.class);
                        tileView = (FrameLayout) constructor.newInstance(mContext);
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    if (tileView != null) {
                        // Grid position and span come directly from the tile's RowStart, RowSpan,
                        // ColumnStart and ColumnSpan, with FILL alignment.
                        final GridLayout.Spec rowSpec = GridLayout.spec(tile.RowStart, tile.RowSpan, GridLayout.FILL);
                        final GridLayout.Spec colSpec = GridLayout.spec(tile.ColumnStart, tile.ColumnSpan, GridLayout.FILL);
                        final GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, colSpec);

                        // The width is the screen width divided by the column count, times the
                        // span, minus 8dp. The integer division runs first. For example, with
                        // 1000px, 3 columns and span 2, 1000/3 = 333, times 2 is 666, and if 8dp
                        // converts to 24px the width is 642.
                        lp.width = screenSize.x / mGridLayout.getColumnCount() * tile.ColumnSpan - DpConverter.dpToPx(8);
                        final int margin = DpConverter.dpToPx(2);
                        lp.setMargins(margin, margin, margin, margin);

                        // A tile spanning two rows always gets the mini height, whatever its Size.
                        // For other tiles, Mini, Normal and Large map to their height resources,
                        // and any other Size value gets the xlarge height.
                        if (tile.RowSpan == 2) {
                            lp.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_mini_height));
                        } else {
                            if (tile.Size == EventConfigurationModel.EventTileSize.Mini.getValue()) {
                                lp.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_mini_height));
                            } else if (tile.Size == EventConfigurationModel.EventTileSize.Normal.getValue()) {
                                lp.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_normal_height));
                            } else if (tile.Size == EventConfigurationModel.EventTileSize.Large.getValue()) {
                                lp.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_large_height));
                            } else {
                                lp.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_xlarge_height));
                            }
                        }

                        // The tag must be the tile summary, because mOnTileClickListener casts it
                        // back.
                        tileView.setTag(tile);
                        tileView.setOnClickListener(mOnTileClickListener);

                        // A freshly built card normally has no parent. This check avoids calling
                        // addView on a view that already has one, which GridLayout would reject
                        // with an exception.
                        if (tileView.getParent() == null) {
                            mGridLayout.addView(tileView, lp);
                        }

                        // Cards implementing LoadTile are told to load only after their first
                        // layout pass, when they have a size. onLoad receives this fragment and
                        // the tile summary.
                        if (tileView instanceof LoadTile) {
                            final ViewTreeObserver vto = tileView.getViewTreeObserver();
                            final View finalTileView = tileView;
                            // The listener removes itself after the first pass; the loaded flag
                            // keeps onLoad to that first pass for this tile.
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                boolean loaded = false;

                                @Override
                                public void onGlobalLayout() {
                                    if (!loaded) {
                                        ((LoadTile) finalTileView).onLoad(EventHomeFragment.this, tile);
                                        loaded = true;
                                        finalTileView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                        }
                    } else {
                        // A card class that cannot be built is skipped; the tiles after it are
                        // still added.
                        continue;
                    }
                }
            }
        }
    }

    @Override
    public Toolbar getToolbar() {
        // Returns the toolbar found in onCreateView, so it is null before the view exists.
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        // Reads the event name from the current configuration on each call, so it follows
        // configuration updates.
        return mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    /**
     * EventBus delivers posted configuration models here by the onEvent naming convention. The
     * payload is not used; the tiles are rebuilt from the configuration held by mApp.
     */
    public void onEvent(final EventConfigurationModel eventConfigurationModel) {
        loadTilesFromConfig();
    }

    public void onEvent(NotificationEvent notificationEvent) {
        // A NotificationEvent refetches notifications, which in turn refreshes the badge through
        // the options menu.
        loadNotifications();
    }

    public void setCtaButton() {
        // Computes the state from the current time and configuration, then applies it.
        setCtaButton(GetCtaState());
    }

    public void setCtaButton(CtaState state) {
        // The listener recomputes the state when clicked instead of using the state passed in. The
        // action follows the time of the click, while the label follows the time the button was
        // set. Hidden has no case, so a click in that state does nothing.
        mCtaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (GetCtaState()) {
                    case Register:
                        // Register opens the registration URL in an in-app browser, or shows a
                        // toast when no URL is configured.
                        String url = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.RegistrationUrl;
                        if (!StringUtil.isNullOrEmpty(url)) {
                            mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(getString(R.string.register), mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.RegistrationUrl, true));
                        } else {
                            Toast.makeText(mContext, "No registration URL has been set!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case LiveTrackingBeforeEvent:
                    case LiveNow:
                        mMenuListener.MenuItemSelected(MenuItems.LiveTracking);
                        break;
                    case Results:
                        mMenuListener.MenuItemSelected(MenuItems.EventResults);
                        break;
                }
            }
        });

        // SET STATE
        switch (state) {
            // Register is shown only when a registration URL is set; otherwise the button is GONE.
            // LiveTrackingBeforeEvent and LiveNow share the same label.
            case Register:
                String url = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.RegistrationUrl;
                if (!StringUtil.isNullOrEmpty(url)) {
                    mCtaButton.setVisibility(View.VISIBLE);
                    mCtaButton.setText(getString(R.string.register));
                } else {
                    mCtaButton.setVisibility(View.GONE);
                }
                break;
            case LiveTrackingBeforeEvent:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.live_tracking));
                break;
            case LiveNow:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.live_tracking));
                break;
            case Results:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.results));
                break;
            case Hidden:
                mCtaButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Checks are made in order and the first match wins. A null configuration gives Hidden, and
     * one fixed event id always gives LiveNow. Otherwise: inside the registration window gives
     * Register, the last 7 days before live tracking starts give LiveTrackingBeforeEvent, and live
     * tracking available now gives LiveNow. After live tracking ends, with a results URL or
     * results enabled, the state is Results; anything else is Hidden.
     */
    private CtaState GetCtaState() {
        final EventConfigurationModel.AppConfigModel config = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration;
        CtaState state;
        if (config == null) {
            state = CtaState.Hidden;
        } else if (mApp.getEventId() == 1147) {
            state = CtaState.LiveNow;
        } else {
            final Date now = new Date();

            // The comparisons are strict, so exactly at the open or close time the state is not
            // Register. An open registration window wins over every tracking state.
            if (config.RegistrationOpenTimeUtc != null && config.RegistrationCloseTimeUtc != null && now.after(config.RegistrationOpenTimeUtc) && now.before(config.RegistrationCloseTimeUtc)) {
                state = CtaState.Register;
            } else if (config.LiveTrackingAvailableFromUtc != null && now.after(DateUtil.addDaysToDate(config.LiveTrackingAvailableFromUtc, -7)) && now.before(config.LiveTrackingAvailableFromUtc)) {
                state = CtaState.LiveTrackingBeforeEvent;
            } else if (mApp.getLiveTrackingManager().isLiveTrackingAvailableNow()) {
                state = CtaState.LiveNow;
            } else if (config.LiveTrackingAvailableTillUtc != null && now.after(config.LiveTrackingAvailableTillUtc) && (StringUtil.isNotNullOrEmpty(config.ResultsUrl) || mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled)) {
                state = CtaState.Results;
            } else {
                state = CtaState.Hidden;
            }
        }
        return state;
    }

    /**
     * The states a CTA button can be in; Hidden removes the button from the layout with GONE.
     */
    public enum CtaState {
        Register, LiveTrackingBeforeEvent, LiveNow, Results, Hidden
    }

}
