/*
 * Shows the participants that the live tracking manager follows as a RecyclerView list, with an
 * optional replay-control header first and a footer always last. Each row is read by index from
 * the manager's mCurrentlyTrackingParticipants list. The row is then matched by chip code to a
 * LiveRacePosition held in a map, which updatePositions replaces as a whole before redrawing every
 * row. The header writes playback state (the paused flag and the interval) straight onto the
 * shared manager and starts playback there. The header holder is subscribed to EventBus only while
 * attached, and moves its progress bar on each ReplayInterfaceUpdateEvent. Footer buttons post
 * search, leaderboard and results events to EventBus and leave the navigation to whoever handles
 * those events.
 */
package nl.jalnedex.mmt.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.mmt.LiveTrackingManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.events.live.ReplayInterfaceUpdateEvent;
import nl.jalnedex.mmt.interfaces.events.live.ShowLeaderboardsEvent;
import nl.jalnedex.mmt.interfaces.events.live.ShowResultsEvent;
import nl.jalnedex.mmt.interfaces.events.live.showSearchEvent;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.livenew.LiveRacePosition;
import nl.sybelix.common.api.models.Event.livenew.ParticipantSummary;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

public class LiveTrackingParticipantOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final boolean mUseHeader; // need header to show this is an old race, so all the participants are finished

    private final Context mContext;
    private final MmtApplication mApp;
    /**
     * Keyed by chip code. The constructor seeds each tracked chip code with a null value, so rows
     * show the waiting-for-start state until updatePositions installs a fresh map of real
     * positions.
     */
    private HashMap<String, LiveRacePosition> mParticipantPositionMap = new HashMap<>();

    public LiveTrackingParticipantOverviewAdapter(MmtApplication app, Context context, boolean hasHeader) {
        mApp = app;
        mContext = context;
        mUseHeader = hasHeader;

        // Registrations that are null or have a null chip code are logged and get no key. A later
        // lookup for them simply returns null.
        for (Registration registration : app.getLiveTrackingManager().mCurrentlyTrackingParticipants) {
            if (registration != null && registration.Chipcode != null) {
                mParticipantPositionMap.put(registration.Chipcode, null);
            } else {
                Log.e("LiveTracking", "Participant or chipcode is null!");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // The view type numbers must match getItemViewType: 1 is the replay header, 2 is a
        // participant row and 3 is the footer. Any other value throws.
        if (viewType == 1) {
            holder = new LiveTrackingExpiredHeaderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.live_tracking_expired_header, parent, false));
        } else if (viewType == 2) {
            holder = new LiveTrackingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.live_tracking_overview_item_group, parent, false));
        } else if (viewType == 3) {
            holder = new LiveTrackingFooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.live_tracking_list_footer_disclaimer, parent, false));
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder's class, not on the position. The types are already
        // fixed by getItemViewType.
        if (holder instanceof LiveTrackingExpiredHeaderViewHolder) {

            final LiveTrackingExpiredHeaderViewHolder eholder = (LiveTrackingExpiredHeaderViewHolder) holder;

            // The status text and the play/pause icon are read fresh from the manager's paused
            // flag on every bind. A rebind after notifyDataSetChanged therefore shows the current
            // state.
            eholder.mPlaybackStatusText.setText((mApp.getLiveTrackingManager().mPlaybackIsPaused ? mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused) : mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing)));
            eholder.mPlaybackPlayBtn.setImageDrawable(mApp.getLiveTrackingManager().mPlaybackIsPaused ? mContext.getResources().getDrawable(R.drawable.ic_action_play) : mContext.getResources().getDrawable(R.drawable.ic_action_pause));

            /// set text to current speed
            eholder.mPlaybackSpeedText.setText(mApp.getLiveTrackingManager().mPlaybackIntervalInSeconds + "x");

            ///set onClickListeners
            eholder.mPlaybackPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsWrapper.sendButtonPressEvent(mApp.getString(R.string.analytics_button_press_live_tracking_playback));

                    // Pressing play clears the flag before calling
                    // startPlayBackLivePositions(false). Pressing pause only sets the flag; no
                    // method on the manager is called here.
                    if (mApp.getLiveTrackingManager().mPlaybackIsPaused) { ////we where paused before now we press Play
                        eholder.mPlaybackPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_pause));
                        eholder.mPlaybackStatusText.setText((mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing)));

                        mApp.getLiveTrackingManager().mPlaybackIsPaused = false;
                        mApp.getLiveTrackingManager().startPlayBackLivePositions(false);
                    } else { ///we where playing now we press pause
                        mApp.getLiveTrackingManager().mPlaybackIsPaused = true;

                        eholder.mPlaybackStatusText.setText((mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused)));
                        eholder.mPlaybackPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_action_play));
                    }
                }
            });

            eholder.mResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset marks playback as paused, then calls startPlayBackLivePositions(true).
                    // The text and icon are re-read from the flag afterwards, so they show
                    // whatever state the manager leaves after that call.
                    mApp.getLiveTrackingManager().mPlaybackIsPaused = true;
                    mApp.getLiveTrackingManager().startPlayBackLivePositions(true);
                    eholder.mPlaybackStatusText.setText((mApp.getLiveTrackingManager().mPlaybackIsPaused ? mContext.getResources().getString(R.string.event_timing_live_tracking_playback_paused) : mContext.getResources().getString(R.string.event_timing_live_tracking_playback_playing)));
                    eholder.mPlaybackPlayBtn.setImageDrawable(mApp.getLiveTrackingManager().mPlaybackIsPaused ? mContext.getResources().getDrawable(R.drawable.ic_action_play) : mContext.getResources().getDrawable(R.drawable.ic_action_pause));
                }
            });

            // Fast forward and rewind both step through LiveTrackingManager.PLAYBACK_SPEEDS by way
            // of setPlaybackSpeed.
            eholder.mFFButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPlaybackSpeed(eholder, true);
                }
            });

            eholder.mREWButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPlaybackSpeed(eholder, false);
                }
            });

        } else if (holder instanceof LiveTrackingFooterViewHolder) {
            LiveTrackingFooterViewHolder footer = (LiveTrackingFooterViewHolder) holder;

            //region Search participant button

            footer.addParticipantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new showSearchEvent());
                }
            });
            //endregion

            //region Leaderboard button
            if (mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureLeaderboardEnabled) {
                // The leaderboard button needs both the feature flag and tracking being available
                // now. The results button below needs its own flag and tracking having expired.
                footer.leaderboardButton.setVisibility(mApp.getLiveTrackingManager().isLiveTrackingAvailableNow() ? View.VISIBLE : View.GONE);
                footer.leaderboardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new ShowLeaderboardsEvent());
                    }
                });
            } else {
                footer.leaderboardButton.setVisibility(View.GONE);
            }
            //endregion

            //region Results button
            if (mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled) {
                footer.resultsButton.setVisibility(mApp.getLiveTrackingManager().isLiveTrackingExpired() ? View.VISIBLE : View.GONE);
                footer.resultsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new ShowResultsEvent());
                    }
                });
            } else {
                footer.resultsButton.setVisibility(View.GONE);
            }
            //endregion

            //region Banner
            String liveTrackingBannerImageUrl = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingSponsorLogoUrl;
            // The banner appears only when a sponsor logo URL is configured; otherwise it is
            // hidden and gets no click handler.
            if (StringUtil.isNotNullOrEmpty(liveTrackingBannerImageUrl)) {
                footer.bannerView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = footer.bannerView.getLayoutParams();
                // Multiplying before dividing keeps integer precision: a 1080 px wide screen gives
                // 1080*3/20 = 162 px of banner height. The cast requires an Activity context
                // whenever a banner URL exists.
                layoutParams.height = ScreenUtil.getScreenWidth((Activity) mContext) * 3 / 20;
                footer.bannerView.setLayoutParams(layoutParams);

                // centerInside with fit scales the logo to the fixed banner height without
                // cropping.
                PicassoWrapper.with(mContext).load(liveTrackingBannerImageUrl).centerInside().fit().into(footer.bannerView);

                final String navigateUrl = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;
                footer.bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url;
                        // The live-tracking navigate URL wins. If it is empty, the general
                        // SponsorUrl is used. If both are empty, the click does nothing.
                        if (StringUtil.isNotNullOrEmpty(navigateUrl)) {
                            url = navigateUrl;
                        } else {
                            //if no specific live tracking url, use sponsor url
                            url = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.SponsorUrl;
                        }
                        if (!StringUtil.isNotNullOrEmpty(url)) {
                            return;
                        }

                        // The URL is opened through an ACTION_VIEW intent, started from the
                        // adapter's context.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(browserIntent);
                    }
                });
            } else {
                footer.bannerView.setVisibility(View.GONE);
            }
            //endregion

        } else if (holder instanceof LiveTrackingViewHolder){
            LiveTrackingViewHolder lHolder = (LiveTrackingViewHolder) holder;

            // An empty or null list leaves the row unbound.
            if (mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants == null || mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.size() == 0) {
                return;
            }

            Registration participant;
            // With a header, position 0 is taken by it, so adapter position 1 maps to participant
            // 0. Without one, positions map one to one.
            if (mUseHeader) {
                participant = mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.get(position - 1);
            } else {
                participant = mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.get(position);
            }
            // The lookup gives null both for the constructor's seeded entries and for chips
            // missing from the latest update. Both cases fall to the waiting branch at the end.
            LiveRacePosition liveRacePosition = mParticipantPositionMap.get(participant.Chipcode);

            // Short time style in the device locale, used for both the ETA and the finished time.
            DateFormat mTimeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

            lHolder.participantName.setText(participant.DisplayName);

            if (participant.Bibtag != null) {
                lHolder.participantBib.setVisibility(View.VISIBLE);
                lHolder.participantBib.setText(mApp.getString(R.string.bib_short) + " " + participant.Bibtag);
            } else {
                lHolder.participantBib.setVisibility(View.GONE);
            }
            lHolder.participantInitials.setText(participant.Initials);
            // The chip code doubles as the transition name, so a shared-element transition can
            // find this initials view by chip code.
            ViewCompat.setTransitionName(lHolder.participantInitials, participant.Chipcode);

            Drawable mBackgroundDrawable = lHolder.participantInitials.getBackground();
            // SRC_IN keeps the background's shape and replaces its colour with the participant's
            // style colour.
            mBackgroundDrawable.setColorFilter(participant.getStyleColor(), PorterDuff.Mode.SRC_IN);

            if (liveRacePosition != null && liveRacePosition.EstimatedPosition != null) {
                lHolder.progressBar.setIndeterminate(false);
                ParticipantSummary estimatedPosition = liveRacePosition.EstimatedPosition;

                // The ETA text is built only when a finish time exists. The CurrentState checks
                // further down run after this block and overwrite its text for states 1 and 3.
                if (estimatedPosition.EstimatedFinishTimeUtc != null) {
                    Integer mine = estimatedPosition.AccuracyInS;
                    String plusMin = "";

                    // Only state 2 with a known accuracy gets a suffix. It is formatted as " ± "
                    // followed by the accuracy converted by secondsToMinutes and the short minute
                    // unit.
                    if (estimatedPosition.CurrentState == 2 && mine != null) {
                        String formattedAccuracy = String.valueOf(RunDataFormatter.secondsToMinutes(mine));
                        plusMin = " ± " + formattedAccuracy + " " + mApp.getString(R.string.training_plan_unit_minute_short);
                    }

                    // State 4 hides the ETA line; every other state shows the ETA message with the
                    // suffix appended.
                    if (estimatedPosition.CurrentState != 4) {
                        String timeMessage = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_eta_description).with("time", mTimeFormat.format(estimatedPosition.EstimatedFinishTimeUtc) + plusMin).toString();
                        lHolder.participantEta.setVisibility(View.VISIBLE);
                        lHolder.participantEta.setText(timeMessage);
                    } else {
                        lHolder.participantEta.setVisibility(View.GONE);
                    }
                }

                // State 1 replaces any ETA with the waiting-for-start text and forces the line
                // visible.
                if (estimatedPosition.CurrentState == 1) {
                    lHolder.participantEta.setVisibility(View.VISIBLE);
                    lHolder.participantEta.setText(mContext.getString(R.string.event_timing_live_tracking_participant_state_waiting_start));
                }

                // State 3 swaps the text to the finished message using the same estimated finish
                // time. Visibility stays as the blocks above left it.
                if (estimatedPosition.CurrentState == 3) {
                    String timeMessage = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_finished_description).with("time", mTimeFormat.format(estimatedPosition.EstimatedFinishTimeUtc)).toString();
                    lHolder.participantEta.setText(timeMessage);
                }


                // The last split's distance from start is taken as the race's total distance.
                // Without any splits the distance reads not available and the progress bar is not
                // touched here.
                int finishPositionIndex = liveRacePosition.Splits.size() - 1;
                if (finishPositionIndex >= 0) {
                    int totalDistance = liveRacePosition.Splits.get(liveRacePosition.Splits.size() - 1).DistanceFromStartInM;
                    String totalDistString = RunDataFormatter.getFormattedDistanceInKmOrMile(totalDistance, true, LiveTrackingManager.ONE_DECIBELS_FORMAT);

                    String message;
                    // At distance 0 only the total is shown. Otherwise the message is "current of
                    // total", each part formatted in km or miles.
                    if (estimatedPosition.DistanceFromStartInM == 0) {
                        message = totalDistString;
                    } else {
                        String currentDist = RunDataFormatter.getFormattedDistanceInKmOrMile(estimatedPosition.DistanceFromStartInM, true, LiveTrackingManager.ONE_DECIBELS_FORMAT);
                        String distMessage = StringFormatter.fromResource(mContext, R.string.event_timing_live_tracking_distance_of_total).with("current", currentDist).with("total", totalDistString).toString();
                        message = distMessage;
                    }
                    lHolder.currentDistance.setText(message);

                    // Float division gives the fraction covered, clamped to 1 so a runner past the
                    // last split shows a full bar. For example, 5000 of 10000 m is 0.5, which
                    // fills 50 of a 100 max, while 10500 of 10000 m would be 1.05 and is clamped
                    // to 1.
                    float progress = ((float) estimatedPosition.DistanceFromStartInM / (float) totalDistance);
                    if (progress > 1) {
                        progress = 1;
                    }

                    lHolder.progressBar.setVisibility(View.VISIBLE);
                    lHolder.progressBar.setIndeterminate(false);
                    lHolder.progressBar.setProgress((int) (lHolder.progressBar.getMax() * progress));
                } else {
                    lHolder.currentDistance.setText(mApp.getString(R.string.not_available));
                }

                Drawable mProgressDrawable = lHolder.progressBar.getProgressDrawable();
                // MULTIPLY blends the participant's colour into the progress drawable.
                mProgressDrawable.setColorFilter(participant.getStyleColor(), PorterDuff.Mode.MULTIPLY);
            } else { //no position known yet
                // With no position yet, the bar is hidden, the waiting text is shown and the
                // distance is cleared. This also resets a recycled row that earlier showed another
                // participant's data.
                lHolder.progressBar.setVisibility(View.GONE);
                lHolder.participantEta.setVisibility(View.VISIBLE);
                lHolder.participantEta.setText(mContext.getString(R.string.event_timing_live_tracking_participant_state_waiting_start));
                lHolder.currentDistance.setText("");
            }
        }
    }

    /**
     * Finds the current interval's index in PLAYBACK_SPEEDS and moves one step, clamped at both
     * ends. For a list such as [1, 2, 4] at 2, up gives 4 and down gives 1; at 4, up stays 4. If
     * the current value is not in the list, indexOf gives -1: down sets the first speed, and up
     * also lands on index 0.
     */
    private void setPlaybackSpeed(LiveTrackingExpiredHeaderViewHolder eholder, boolean up) {
        int current = mApp.getLiveTrackingManager().mPlaybackIntervalInSeconds;
        List<Integer> speeds = ArrayUtil.toIntegerList(LiveTrackingManager.PLAYBACK_SPEEDS);
        int currentPosition = speeds.indexOf(current);

        if (currentPosition <= 0 && !up) {
            mApp.getLiveTrackingManager().mPlaybackIntervalInSeconds = speeds.get(0);
        } else if (currentPosition >= speeds.size() - 1 && up) {
            mApp.getLiveTrackingManager().mPlaybackIntervalInSeconds = speeds.get(speeds.size() - 1);
        } else {
            mApp.getLiveTrackingManager().mPlaybackIntervalInSeconds = speeds.get(up ? currentPosition + 1 : currentPosition - 1);
        }

        // Only the speed label is refreshed here; the new interval lives on the manager, and no
        // call is made to it.
        eholder.mPlaybackSpeedText.setText(mApp.getLiveTrackingManager().mPlaybackIntervalInSeconds + "x");
    }

    @Override
    public int getItemCount() {
        // Counts the participants plus the footer, plus the header when used. With 3 participants
        // and a header that gives 5 items: 0 is the header, 1 to 3 are rows and 4 is the footer.
        int count = mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.size();
        return mUseHeader ? count + 2 : count + 1; // +1 for footer, +1 more for header
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 is the header whenever one is used.
        // Everything between the header and the footer is a participant row.
        return isPositionHeader(position) ? 1 : isPositionFooter(position) ? 3 : 2;
    }

    public boolean isPositionHeader(int position) {
        return position == 0 && mUseHeader;
    }

    public boolean isPositionFooter(int position) {
        // The footer is always the last position, whatever the header setting.
        return position == getItemCount() - 1;
    }

    /**
     * A null list is ignored and the old map is kept. Otherwise the map is replaced rather than
     * merged, so chips absent from the update drop back to the waiting state, and for a duplicate
     * chip code the last position wins. notifyDataSetChanged then rebinds every item, header and
     * footer included.
     */
    public void updatePositions(List<LiveRacePosition> livePositions) {
        if (livePositions != null) {
            mParticipantPositionMap = new HashMap<>();
            for (LiveRacePosition position : livePositions) {
                mParticipantPositionMap.put(position.ChipCode, position);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's map instance itself. After the next updatePositions the adapter uses a
     * new instance, so a held reference stops tracking it.
     */
    public HashMap<String, LiveRacePosition> getPositionsMap() { return mParticipantPositionMap; }

    /**
     * Holds one participant row. The views are looked up once, here, and reused each time the row
     * is recycled.
     */
    public class LiveTrackingViewHolder extends RecyclerView.ViewHolder {
        //region Layout elements
        public TextView participantName;
        public TextView participantBib;
        public TextView participantInitials;
        public TextView participantEta;
        public TextView currentDistance;
        public ProgressBar progressBar;
        //endregion

        public LiveTrackingViewHolder(View itemView) {
            super(itemView);

            participantName = (TextView) itemView.findViewById(R.id.live_tracking_participant_name);
            participantBib = (TextView) itemView.findViewById(R.id.live_tracking_participant_bib);
            participantInitials = (TextView) itemView.findViewById(R.id.live_tracking_participant_initials);
            participantEta = (TextView) itemView.findViewById(R.id.live_tracking_eta);
            progressBar = (ProgressBar) itemView.findViewById(R.id.live_tracking_participant_progress_bar);
            currentDistance = (TextView) itemView.findViewById(R.id.live_tracking_distance_from_finish);
        }
    }

    /**
     * Holds the replay controls shown at the top of an expired race.
     */
    public class LiveTrackingExpiredHeaderViewHolder extends RecyclerView.ViewHolder {
        //region Layout elements
        public final TextView mPlaybackSpeedText;
        public final TextView mPlaybackStatusText;
        public final ImageView mPlaybackPlayBtn;
        public final ProgressBar mPlaybackProgressBar;

        public final Button mResetButton;
        public final Button mFFButton;
        public final Button mREWButton;

        public final LinearLayout speedTextForClick;
        //endregion

        public LiveTrackingExpiredHeaderViewHolder(View itemView) {
            super(itemView);
            // Registering while the view is attached lets onEvent receive ReplayInterfaceUpdateEvent
            // and move the replay progress bar.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Register on attach and unregister on detach pair up, so the holder receives
                    // events only while its view is in a window.
                    EventBus.getDefault().register(LiveTrackingExpiredHeaderViewHolder.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    EventBus.getDefault().unregister(LiveTrackingExpiredHeaderViewHolder.this);
                }
            });

            mPlaybackProgressBar = (ProgressBar) itemView.findViewById(R.id.live_tracking_playback_progressbar);
            mPlaybackPlayBtn = (ImageView) itemView.findViewById(R.id.live_tracking_expired_play_btn);
            mPlaybackStatusText = (TextView) itemView.findViewById(R.id.live_tracking_playback_status_text);
            mPlaybackSpeedText = (TextView) itemView.findViewById(R.id.live_tracking_playback_speed_text);

            mResetButton = (Button) itemView.findViewById(R.id.live_tracking_expired_reset_btn);
            mFFButton = (Button) itemView.findViewById(R.id.live_tracking_expired_ff_btn);
            mREWButton = (Button) itemView.findViewById(R.id.live_tracking_expired_rew_btn);

            speedTextForClick = (LinearLayout) itemView.findViewById(R.id.live_tracking_expired_speed_text_click);
        }

        /**
         * A maxProgress of 0 leaves the bar's maximum unchanged; any other value is truncated to
         * int and becomes the new maximum. currentProgress is applied either way.
         */
        public void onEvent(ReplayInterfaceUpdateEvent event) {
            if (mPlaybackProgressBar != null) {
                if (event.maxProgress != 0.0) {
                    mPlaybackProgressBar.setMax((int)event.maxProgress);
                }
                mPlaybackProgressBar.setProgress(event.currentProgress);
            }
        }
    }

    /**
     * Holds the footer's search, leaderboard and results controls and the sponsor banner; which
     * ones show is decided in onBindViewHolder.
     */
    public class LiveTrackingFooterViewHolder extends RecyclerView.ViewHolder {
        //region Layout elements
        public FrameLayout addParticipantButton;
        public View leaderboardButton;
        public View resultsButton;
        public ImageView bannerView;
        //endregion

        public LiveTrackingFooterViewHolder(View itemView) {
            super(itemView);
            addParticipantButton = (FrameLayout) itemView.findViewById(R.id.button_search_participants);
            leaderboardButton = itemView.findViewById(R.id.button_view_leaderboards);
            resultsButton = itemView.findViewById(R.id.button_view_results);
            bannerView = (ImageView) itemView.findViewById(R.id.live_tracking_footer_banner_view);
        }
    }

    /**
     * Reads the manager's list directly at the given index. Unlike onBindViewHolder, it applies no
     * header offset.
     */
    public Registration getItem(int position) {
        return mApp.getLiveTrackingManager().mCurrentlyTrackingParticipants.get(position);
    }
}
