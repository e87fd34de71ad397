/*
 * Lists the user's trainings, fetched with one account call, in two sections: non-public ones
 * first, shown only when there are any, then public ones, whose section is always added. loadData
 * turns loading index 1 on. The callback builds a fresh SeparatedListAdapter, attaches a click
 * listener that forwards the tapped row to selectCurrentItem, and turns the index off again. A
 * failed request also clears the loading state and shows the no-internet dialog when a context
 * exists.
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

public
class ActivitySelectPlanSplitWorkoutFragment extends ActivitySelectBaseFragmentBase
{
  
  private ListView                  _list;
  private SeparatedListAdapter      _listAdapter;                      // De adapter voor de lijst weer te geven
  /**
   * Row map last tapped, cast unchecked from the adapter item.
   */
  private Map<String, String>       _selected;
  
  public
  ActivitySelectPlanSplitWorkoutFragment()
  { }
  
  
  @Override
  public
  View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.shared_list_view, container, false);
    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_split));
    
    
    _list = (ListView) v.findViewById(R.id.list);
    registerForContextMenu(_list);
    
    // A new request is made each time the view is created.
    loadData();
    return v;
  }
  
  
  @Override
  public
  void loadData()
  {
    IsLoading(1, true);
    
    RetrofitApiClient.getAccountService().GetMijnTrainingen(new CancelableCallback<InschrijvingenModel>()
    {
      @Override
      public
      void onSuccess(InschrijvingenModel inschrijvingenModel, Response response)
      {
        // Rows are split by IsOpenbaar. Both kinds are built from the id, the label trainingId,
        // the title, the description and a training details URL.
        List<Map<String, ?>> openbaar = new LinkedList<Map<String, ?>>();
        List<Map<String, ?>> mijn = new LinkedList<Map<String, ?>>();
        
        // A null body or training list leaves both lists empty, so only the public section
        // appears, with no rows.
        if(inschrijvingenModel != null && inschrijvingenModel.Trainingen != null)
        {
          for(InschrijvingenModel.TrainingSamenvatting regel : inschrijvingenModel.Trainingen)
          {
            if(regel.IsOpenbaar)
            {
              openbaar.add(createItem("" + regel.Id, "trainingId", regel.Titel, regel.Omschrijving, UrlFactory.showTrainingDetails(mApp, "" + regel.Id)));
            } else
            {
              mijn.add(createItem("" + regel.Id, "trainingId", regel.Titel, regel.Omschrijving, UrlFactory.showTrainingDetails(mApp, "" + regel.Id)));
            }
          }
        }
        
        // Without a context the rows are discarded before any adapter is built, but loading is
        // still switched off.
        if(mContext == null)
        {
          ActivitySelectPlanSplitWorkoutFragment.this.IsLoading(1, false);
          return;
        }
        
        _listAdapter = new SeparatedListAdapter(mContext, R.layout.shared_list_header);
        // For example, two own and three public trainings give two sections with two and three
        // rows, own trainings first.
        if(mijn.size() > 0)
          _listAdapter.addSection(mContext.getString(R.string.activity_plan_split_my_split_workouts_section), new SimpleAdapter(mContext, mijn, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
        
        _listAdapter.addSection(mContext.getString(R.string.activity_plan_split_split_workout_section), new SimpleAdapter(mContext, openbaar, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
        
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public
          void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            View v = view.findViewById(R.id.list_complex_background);
            v.setSelected(true);
            // Positions span both sections; items that are not Maps are ignored.
            Object c = _listAdapter.getItem(position);
            if(c instanceof Map<?, ?>)
            {
              _selected = (Map<String, String>) c;
              ViewHolder holder = new ViewHolder();
              holder.id = _selected.get("id");
              holder.title = _selected.get("title");
              holder.url = _selected.get("url");
              holder.type = _selected.get("type");
              
              // An item whose id is an empty string is not selected.
              if(!holder.id.equals(""))
              {
                selectCurrentItem(holder);
              }
            }
            
          }
        });
        
        
        _list.setAdapter(_listAdapter);
        IsLoading(1, false);
      }
      
      
      @Override
      public
      void onFailure(RetrofitError error)
      {
        // Loading is cleared whether or not a context exists; only the dialog depends on one.
        ActivitySelectPlanSplitWorkoutFragment.this.IsLoading(1, false);
        if(mContext != null)
          MmtDialogHelpers.showGeenInternet(mContext);
      }
    });
    
    // Called once the request has been issued, not from its callbacks.
    super.loadData();
  }
  
  @Override
  public
  Toolbar getToolbar()
  {
    // This fragment provides no toolbar of its own.
    return null;
  }
}
