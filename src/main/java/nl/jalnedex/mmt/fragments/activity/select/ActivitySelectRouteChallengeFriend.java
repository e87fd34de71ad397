/*
 * Fetches friends' times with one account call and groups consecutive entries by user into the
 * lists behind an expandable list adapter. onCreateView must run first: it creates the empty group
 * and child lists, wraps them in the adapter and only then calls loadData. The loadData callback
 * appends to those same lists and notifies the adapter. Tapping a child reports a button event and
 * passes the child's values to selectCurrentItem.
 */
package nl.jalnedex.mmt.fragments.activity.select;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.api.models.UrlFactory;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.TijdSamenvatting;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows friends' times in an expandable list, one group per user. Tapping a time selects it with
 * type tijdId.
 */
public
class ActivitySelectRouteChallengeFriend extends ActivitySelectBaseFragmentBase
{
  

  /**
   * Keeps references to groupData and childData, so those list instances must be filled in place,
   * not replaced.
   */
  private SimpleExpandableListAdapter adapter;
  /**
   * Key for the user name in each group map, bound to the group row's single text view.
   */
  public static final String USER_NAME = "user";
  /**
   * Made visible only when no groups exist after a load.
   */
  private TextView txtEmpty;

  private List<Map<String, String>> groupData;
  /**
   * One child list per group, at the same index as its entry in groupData.
   */
  private List<List<Map<String, String>>> childData;
  /**
   * Supplies the application object passed to UrlFactory when building detail URLs.
   */
  private MmtApplication app;
  private Map<String, String>       _selected;


  public
  ActivitySelectRouteChallengeFriend()
  { }


  @Override
  public
  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.activity_route_friend_fragment, container, false);
    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_select_route_friends));
    // The fragment must be attached here; getActivity is not null-checked.
    app = (MmtApplication) getActivity().getApplication();
    ExpandableListView expandableList = (ExpandableListView) v.findViewById(R.id.expandList);
    txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
    /* arrays to define groups and children */
    groupData = new ArrayList<Map<String, String>>();
    childData = new ArrayList<List<Map<String, String>>>();

    adapter = new SimpleExpandableListAdapter(this.mContext, groupData, android.R.layout.simple_expandable_list_item_1, new String[]
    { USER_NAME }, new int[]
    { android.R.id.text1 }, childData, R.layout.activity_select_listitem_complex_vertical, new String[]
    { "title", "caption" }, new int[]
    { R.id.list_complex_title, R.id.list_complex_caption });

    expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override public
      boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
      {
        v.findViewById(R.id.list_complex_background).setSelected(true);
        // Every child is a map built in loadData, so the cast holds. Unlike the other select
        // screens there is no empty-id check, since every child gets its id from a time entry.
        _selected = (Map<String, String>) adapter.getChild(groupPosition, childPosition);

        ViewHolder holder = new ViewHolder();
        holder.id = _selected.get("id");
        holder.type = _selected.get("type");
        holder.title = _selected.get("title");
        holder.url = _selected.get("url");

        AnalyticsWrapper.sendButtonPressEvent("submit");

        selectCurrentItem(holder);
        // Returning true marks the click as handled.
        return true;
      }
    });

    expandableList.setAdapter(this.adapter);

    loadData();

    return v;
  }


  @Override
  public
  void onDestroy()
  {
    super.onDestroy();
  }


  @Override
  public
  void loadData()
  {
    // Index 2 is this screen's loading slot, cleared on every path of both callbacks.
    IsLoading(2, true);

    RetrofitApiClient.getInstance();
    RetrofitApiClient.getAccountService().GetTijdenVrienden(new CancelableCallback<StatistiekenVoorGebruikerModel>()
    {
      @Override
      public
      void onSuccess(StatistiekenVoorGebruikerModel statistiekenVoorGebruikerModel, Response response)
      {

        // Without an activity, a body or a time list there is nothing to group, so loading is
        // cleared and the lists keep their previous contents.
        if(getActivity() == null || statistiekenVoorGebruikerModel == null || statistiekenVoorGebruikerModel.Tijden == null)
        {
          // Als de samenvatting niet geladen kan worden afbreken
          ActivitySelectRouteChallengeFriend.this.IsLoading(2, false);
          return;
        }

        // Toon data
        List<Map<String, String>> children = new ArrayList<Map<String, String>>();
        Map<String, String> curGroupMap = null;
        Map<String, String> curChildMap = new HashMap<String, String>();

        // Grouping relies on entries for the same user being adjacent, because a new group starts
        // whenever User differs from the previous entry; for example users A, A, B yield groups
        // [A, B] and children [[A1, A2], [B1]], while A, B, A would yield three groups with A
        // twice.
        String previous = null;
        // Voeg alle tijden van vrienden toe, gegroepeerd per gebruiker
        for(TijdSamenvatting elem : statistiekenVoorGebruikerModel.Tijden)
        {
          if(!elem.User.equals(previous) || previous == null)
          {
            curGroupMap = new HashMap<String, String>();
            curGroupMap.put(USER_NAME, elem.User);
            groupData.add(curGroupMap);
            // Push de kinderen van de vorige gebruiker
            if(previous != null)
            {
              childData.add(children);
              children = new ArrayList<Map<String, String>>();
            }
            previous = elem.User;
          }
          curChildMap = new HashMap<String, String>();
          curChildMap.put("caption", elem.Afstand + " in " + elem.Tijd);
          curChildMap.put("title", elem.Datum + ": " + elem.Titel);
          curChildMap.put("id", "" + elem.Id);
          curChildMap.put("type", "tijdId");
          curChildMap.put("url", UrlFactory.showTijdDetails(app, "" + elem.Id));
          children.add(curChildMap);
        }

        // The last user's children are pushed here. Each group receives at least one child before
        // the next one starts, so group and child counts end up equal. An empty time list pushes
        // nothing.
        if(children.size() > 0)
        {
          childData.add(children);
        }
        // Checked after appending, so the empty text appears only when no groups exist at all.
        txtEmpty.setVisibility(groupData.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        IsLoading(2, false);
      }


      @Override
      public
      void onFailure(RetrofitError error)
      {
        ActivitySelectRouteChallengeFriend.this.IsLoading(2, false);
        MmtDialogHelpers.showGeenInternet(ActivitySelectRouteChallengeFriend.this.mContext);
      }
    });
    // Set as soon as the request is issued, before any result arrives; this screen does not call
    // super.loadData as the other two select screens do.
    this.isLoaded = true;

  }
  
  @Override
  public
  Toolbar getToolbar()
  {
    return null;
  }
}
