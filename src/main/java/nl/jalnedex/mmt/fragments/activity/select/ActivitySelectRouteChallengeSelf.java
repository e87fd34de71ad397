/*
 * Lists the user's own recorded workouts so one can be picked for a challenge against themselves.
 * onCreateView inflates a shared list layout, creates the separated adapter and starts loadData.
 * loadData fetches the profile through the account service and turns each time summary into an
 * item through createItem. The items appear in one headed section, and tapping one hands its row
 * holder to selectCurrentItem. Loading slot 1 is switched on around the request, and isLoaded is
 * set only after a successful fill.
 */
package nl.jalnedex.mmt.fragments.activity.select;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.jalnedex.mmt.ui.adapters.RouteListItemAdapter;
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.TijdSamenvatting;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivitySelectRouteChallengeSelf extends ActivitySelectBaseFragmentBase {
    protected ListView _listView;
    /**
     * Created in onCreateView before loadData runs, so it already exists when the success callback
     * adds its section.
     */
    protected SeparatedListAdapter _listAdapter;

    public ActivitySelectRouteChallengeSelf() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shared_list_view, container, false);
        AnalyticsWrapper.reportStartScreen(this.getString(R.string.analytics_screen_activity_select_route_self));
        this._listView = (ListView)v.findViewById(R.id.list);
        // This must happen before loadData, because the callback adds its section to this adapter
        // rather than creating one.
        this._listAdapter = new SeparatedListAdapter(this.mContext, R.layout.shared_list_header);
        this.loadData();
        return v;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void loadData() {
        // Every path of the callback clears slot 1 again: the early return, the end of onSuccess
        // and onFailure.
        IsLoading(1, true);
        RetrofitApiClient.getAccountService().GetProfiel(new CancelableCallback<StatistiekenVoorGebruikerModel>() {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel statistiekenVoorGebruikerModel, Response response) {

                Activity activity = ActivitySelectRouteChallengeSelf.this.getActivity();
                // The response can arrive after the fragment has left its activity, or without a
                // Tijden list; mApp is needed by UrlFactory below. In any of these cases only the
                // indicator is cleared, nothing is shown and isLoaded stays false.
                if(activity == null || statistiekenVoorGebruikerModel == null || statistiekenVoorGebruikerModel.Tijden == null || ActivitySelectRouteChallengeSelf.this.mApp == null) {
                    IsLoading(1, false);
                    return;
                }

                List tijden = new LinkedList<Map<String, ?>>();
                Iterator it = statistiekenVoorGebruikerModel.Tijden.iterator();

                while(it.hasNext()) {
                    TijdSamenvatting tijd = (TijdSamenvatting)it.next();
                    // Each item carries the id as a string, the type "tijdId", the title and a
                    // caption joined from distance and time. For example, a distance of 5 and a
                    // time of 00:30:00 give "5 in 00:30:00". The details URL is built from mApp
                    // and the same id.
                    tijden.add(ActivitySelectRouteChallengeSelf.this.createItem("" + tijd.Id, "tijdId", tijd.Titel, tijd.Afstand + " in " + tijd.Tijd, UrlFactory.showTijdDetails(ActivitySelectRouteChallengeSelf.this.mApp, "" + tijd.Id)));
                }

                // With an empty Tijden list, a single placeholder built from the two-argument
                // createItem explains that there are no routes.
                if(statistiekenVoorGebruikerModel.Tijden.size() == 0) {
                    tijden.add(ActivitySelectRouteChallengeSelf.this.createItem(ActivitySelectRouteChallengeSelf.this.mContext.getString(R.string.activity_route_no_routes), ActivitySelectRouteChallengeSelf.this.mContext.getString(R.string.activity_route_created_add_route_on_website)));
                }

                // RouteListItemAdapter renders the rows with the given click listener, so
                // selection is handled per row and not through the ListView.
                ActivitySelectRouteChallengeSelf.this._listAdapter.addSection(activity.getString(R.string.activity_route_challenge_self_last_workouts), new RouteListItemAdapter(activity, tijden, R.layout.activity_select_listitem_complex_vertical, new View.OnClickListener() {
                    public void onClick(View view) {
                        view.findViewById(R.id.list_complex_background).setSelected(true);
                        // The listener relies on the clicked row's tag being a ViewHolder holding
                        // that row's data.
                        ActivitySelectBaseFragmentBase.ViewHolder holder = (ActivitySelectBaseFragmentBase.ViewHolder)view.getTag();
                        ActivitySelectRouteChallengeSelf.this.selectCurrentItem(holder);
                    }
                }));
                ActivitySelectRouteChallengeSelf.this._listView.setAdapter(ActivitySelectRouteChallengeSelf.this._listAdapter);
                IsLoading(1, false);
                // Set only here, after the adapter is attached, so a failed or skipped load leaves
                // the fragment marked as not loaded.
                ActivitySelectRouteChallengeSelf.this.isLoaded = true;
            }

            @Override
            public void onFailure(RetrofitError error) {
                // On a network failure the indicator is cleared and the no-internet dialog is
                // shown; the list stays empty.
                IsLoading(1, false);
                MmtDialogHelpers.showGeenInternet(mContext);
            }

        });
    }

    /**
     * The home item finishes the host activity; any other item is only logged. Both paths return
     * false, so the event is not consumed here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.getActivity().finish();
        } else {
            Log.i("Menu", "" + item.getTitle());
        }

        return false;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }
}
