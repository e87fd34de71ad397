/*
 * Lists the routes the user created, fetched through GetMijnRoutes, as selectable items of type
 * "parcoursId". Each successful response builds a new separated adapter with one section backed by
 * a SimpleAdapter that binds each item map's "title" and "caption". Clicks are handled on the
 * ListView itself. The clicked map's id, type, title and url are copied into a fresh ViewHolder
 * for selectCurrentItem. Loading slot 0 is used, and super.loadData is called right after the
 * request starts.
 */
package nl.jalnedex.mmt.fragments.activity.select;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.InschrijvingenModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivitySelectRouteCreatedFragment extends ActivitySelectBaseFragmentBase {
    /**
     * Replaced by a new instance on every successful load; stays null until the first one.
     */
    private SeparatedListAdapter _listAdapter;
    private ListView _list;
    /**
     * The map of the last clicked item, kept after the click.
     */
    private Map<String, String> _selected;

    public ActivitySelectRouteCreatedFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shared_list_view, container, false);
        AnalyticsWrapper.reportStartScreen(this.getString(R.string.analytics_screen_activity_select_route_created));
        this._list = (ListView)v.findViewById(R.id.list);
        this.loadData();
        return v;
    }

    public void loadData() {
        IsLoading(0, true);
        RetrofitApiClient.getAccountService().GetMijnRoutes(new CancelableCallback<InschrijvingenModel>() {
            @Override
            public void onSuccess(InschrijvingenModel inschrijvingenModel, Response response) {

                List routes = new LinkedList<Map<String, ?>>();
                // A null model or a null route list leaves the list empty, which leads to the
                // placeholder below.
                if(inschrijvingenModel != null && inschrijvingenModel.Routes != null) {
                    Iterator routesItem = inschrijvingenModel.Routes.iterator();

                    while(routesItem.hasNext()) {
                        InschrijvingenModel.RouteSamenvatting routesItem1 = (InschrijvingenModel.RouteSamenvatting)routesItem.next();
                        // The caption here is the route description, and the URL comes from
                        // showParcoursDetails with the route id.
                        routes.add(ActivitySelectRouteCreatedFragment.this.createItem("" + routesItem1.Id, "parcoursId", routesItem1.Titel, routesItem1.Omschrijving, UrlFactory.showParcoursDetails(ActivitySelectRouteCreatedFragment.this.mApp, "" + routesItem1.Id)));
                    }
                }

                // The placeholder needs mContext to resolve its strings, so without a context the
                // list stays empty.
                if(routes.isEmpty() && ActivitySelectRouteCreatedFragment.this.mContext != null) {
                    routes.add(ActivitySelectRouteCreatedFragment.this.createItem(ActivitySelectRouteCreatedFragment.this.mContext.getString(R.string.activity_route_no_routes), ActivitySelectRouteCreatedFragment.this.mContext.getString(R.string.activity_route_created_add_route_on_website)));
                }

                // A null mContext is treated as a detached fragment: the indicator is cleared and
                // no adapter is attached.
                if(ActivitySelectRouteCreatedFragment.this.mContext == null) {
                    IsLoading(0, false);
                } else {
                    ActivitySelectRouteCreatedFragment.this._listAdapter = new SeparatedListAdapter(ActivitySelectRouteCreatedFragment.this.mContext, R.layout.shared_list_header);
                    // SimpleAdapter binds only the "title" and "caption" values to the two text
                    // views; id, type and url are read only in the click handler.
                    ActivitySelectRouteCreatedFragment.this._listAdapter.addSection(ActivitySelectRouteCreatedFragment.this.mContext.getString(R.string.activity_route_created_my_routes), new SimpleAdapter(ActivitySelectRouteCreatedFragment.this.mContext, routes, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
                    ActivitySelectRouteCreatedFragment.this._list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            view.findViewById(R.id.list_complex_background).setSelected(true);
                            // The position comes from the ListView over the separated adapter.
                            // Only Map items are acted on; anything else the adapter returns is
                            // ignored.
                            Object item = ActivitySelectRouteCreatedFragment.this._listAdapter.getItem(position);
                            if(item instanceof Map) {
                                ActivitySelectRouteCreatedFragment.this._selected = (Map)item;
                                ActivitySelectBaseFragmentBase.ViewHolder holder = new ActivitySelectBaseFragmentBase.ViewHolder();
                                holder.id = (String)ActivitySelectRouteCreatedFragment.this._selected.get("id");
                                holder.type = (String)ActivitySelectRouteCreatedFragment.this._selected.get("type");
                                holder.title = (String)ActivitySelectRouteCreatedFragment.this._selected.get("title");
                                holder.url = (String)ActivitySelectRouteCreatedFragment.this._selected.get("url");
                                // Only items with a non-empty id reach selectCurrentItem; other
                                // items are only highlighted.
                                if(!holder.id.equals("")) {
                                    ActivitySelectRouteCreatedFragment.this.selectCurrentItem(holder);
                                }
                            }

                        }
                    });
                    ActivitySelectRouteCreatedFragment.this._list.setAdapter(ActivitySelectRouteCreatedFragment.this._listAdapter);
                    IsLoading(0, false);
                }

            }

            @Override
            public void onFailure(RetrofitError error) {
                // On failure the progress bar is hidden and the no-internet dialog is shown.
                ActivitySelectRouteCreatedFragment.this.setProgressbarVisible(false);
                MmtDialogHelpers.showGeenInternet(ActivitySelectRouteCreatedFragment.this.mContext);
            }
        });
        // The callback runs once the response arrives, so the base loadData runs before any items
        // exist.
        super.loadData();
    }

    @Override
    public Toolbar getToolbar() {
        // Null: no own toolbar.
        return null;
    }
}
