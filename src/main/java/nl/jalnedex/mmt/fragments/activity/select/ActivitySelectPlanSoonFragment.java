/*
 * Builds the "plan soon" pick list from two chained server calls: first the user's planned
 * registrations and group trainings, then map data whose races fill an events section and, when a
 * race has waypoints, a spotlight section. loadData starts the first request. Its success stores
 * the two lists in fields and starts the second request only if the fragment still has an activity
 * and registrations came back. The second request's success builds a SeparatedListAdapter with up
 * to four sections. Tapping a row copies its map values into a ViewHolder and passes it to
 * selectCurrentItem, and every exit path of both callbacks turns loading index 0 off again.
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
import nl.sybelix.common.ui.adapters.SeparatedListAdapter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.KaartModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivitySelectPlanSoonFragment extends ActivitySelectBaseFragmentBase
{

    private ListView _list;
    /**
     * Replaced by a new instance on every successful map response; the click listener reads this
     * field at click time, so it always uses the current instance.
     */
    private SeparatedListAdapter _listAdapter;                      // De adapter voor de lijst weer te geven
    /**
     * Set by the first callback and read later by the second one, so it holds whatever the most
     * recent planned-times response returned.
     */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> _inschrijvingen;    // De lijst met inschrijvingen
    /**
     * Same lifetime as _inschrijvingen; it may be null, which the second callback checks before
     * iterating.
     */
    private List<StatistiekenVoorGebruikerModel.GroepsTrainingSamenvatting> _groepsTrainingen;     // De lijst met groepstrainingen
    /**
     * The row map last tapped, cast unchecked from the adapter item.
     */
    private Map<String, String> _selected;

    private static final int REQUEST_INTERVAL_EDITOR = 1;


    public ActivitySelectPlanSoonFragment()
    {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_select_plan_soon_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_select_plan_soon));


        _list = (ListView) v.findViewById(R.id.list);
        registerForContextMenu(_list);

        isFront = true;

        // Data is requested on every view creation, so recreating the view repeats both server
        // calls.
        loadData();
        return v;
    }


    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }


    @Override
    public void loadData()
    {
        // Index 0 is this fragment's loading slot; each branch below, including both failures and
        // the early return for a missing context, switches the same index back off.
        IsLoading(0, true);

        RetrofitApiClient.getAccountService().GetGeplandeTijden(new CancelableCallback<StatistiekenVoorGebruikerModel>()
        {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel statistiekenVoorGebruikerModel, Response response)
            {
                // A null body leaves the fields from any earlier load untouched, and the check
                // below then skips the second request.
                if (statistiekenVoorGebruikerModel != null)
                {
                    _inschrijvingen = statistiekenVoorGebruikerModel.Inschrijvingen;
                    _groepsTrainingen = statistiekenVoorGebruikerModel.GroepsTrainingen;
                }

                // The map request is made only when the fragment still has an activity and
                // registrations were returned; a missing group-training list alone does not block
                // it.
                if (getActivity() != null && statistiekenVoorGebruikerModel != null && statistiekenVoorGebruikerModel.Inschrijvingen != null)
                {
                    RetrofitApiClient.getGeneralService().GetKaartGegevens(0, new CancelableCallback<KaartModel>()
                    {
                        @Override
                        public void onSuccess(KaartModel kaartModel, Response response)
                        {

                            // Each list becomes one section. The click handler later reads "id",
                            // "type", "title" and "url" back from these same maps, while "title"
                            // and "caption" feed the two text views.
                            List<Map<String, ?>> tijden = new LinkedList<Map<String, ?>>();
                            List<Map<String, ?>> groepsTrainingen = new LinkedList<Map<String, ?>>();
                            List<Map<String, ?>> evenementen = new LinkedList<Map<String, ?>>();
                            List<Map<String, ?>> evenementenSpotlight = new LinkedList<Map<String, ?>>();

                            // One row per registration, built from its id, the label trainingId,
                            // its title, its date and a registration details URL.
                            for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijving : _inschrijvingen)
                            {
                                tijden.add(createItem("" + inschrijving.Id, "trainingId", inschrijving.Titel, inschrijving.Datum, UrlFactory.showInschrijvingDetails(mApp, "" + inschrijving.Id)));
                            }

                            // Check hier ook om geen inschrijvingen te hebben
                            if (tijden.isEmpty() && mContext != null) tijden.add(createItem(mContext.getString(R.string.activity_plan_soon_no_workouts_title), mContext.getString(R.string.activity_plan_soon_no_workouts_message)));

                            // Group trainings are optional; a null or empty list leaves that
                            // section out further down.
                            if (_groepsTrainingen != null && _groepsTrainingen.size() > 0)
                            {
                                for (StatistiekenVoorGebruikerModel.GroepsTrainingSamenvatting training : _groepsTrainingen)
                                {
                                    groepsTrainingen.add(createItem(training.Id + "", "loopgroepTrainingId", training.Titel, training.Datum, UrlFactory.showGroepsTrainingDetails(mApp, "" + training.Id)));
                                }
                            }

                            if (kaartModel != null && kaartModel.Wedstrijden != null)
                            {
                                for (KaartModel.WedstrijdInfo wedstrijd : kaartModel.Wedstrijden)
                                {
                                    // A race with waypoints is added twice, here and to the
                                    // spotlight list below, so it appears in both sections; for
                                    // example, two races of which one has waypoints give two event
                                    // rows and one spotlight row.
                                    evenementen.add(createItem(wedstrijd.Id + "", "parcoursId", wedstrijd.Naam, wedstrijd.Datum, UrlFactory.showParcoursDetails(mApp, "" + wedstrijd.Id)));

                                    // Als er waypoints zijn toegevoegd het parcours toevoegen aan de spotlight sectie
                                    if (wedstrijd.HeeftWaypoints)
                                    {
                                        evenementenSpotlight.add(createItem(wedstrijd.Id + "", "parcoursId", wedstrijd.Naam, wedstrijd.Datum, UrlFactory.showParcoursDetails(mApp, "" + wedstrijd.Id)));
                                    }
                                }


                            }

                            // Without a context no strings or adapters can be created, so the
                            // lists built above are dropped and only the loading state is cleared.
                            if (mContext == null)
                            {
                                IsLoading(0, false);
                                return;
                            }

                            // Sections appear in the order they are added: spotlight, planned
                            // workouts, group workouts, events.
                            _listAdapter = new SeparatedListAdapter(mContext, R.layout.shared_list_header);

                            if (evenementenSpotlight.size() > 0)
                            {
                                _listAdapter.addSection(mContext.getString(R.string.activity_plan_soon_todays_spotlight_section), new SimpleAdapter(mContext, evenementenSpotlight, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
                            }

                            // Added without a size check, yet never empty here: mContext is
                            // non-null past the return above, so an empty registration list
                            // already received the placeholder row.
                            _listAdapter.addSection(mContext.getString(R.string.actvitiy_plan_soon_planned_workouts_section), new SimpleAdapter(mContext, tijden, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));

                            if (groepsTrainingen.size() > 0)
                            {
                                _listAdapter.addSection(mContext.getString(R.string.activity_plan_soon_group_workouts_section), new SimpleAdapter(mContext, groepsTrainingen, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
                            }
                            // Voeg de evenementen toe (indien beschikbaar...)
                            if (evenementen.size() > 0)
                            {
                                _listAdapter.addSection(mContext.getString(R.string.actvitiy_plan_soon_events_today_section), new SimpleAdapter(mContext, evenementen, R.layout.activity_select_listitem_complex_vertical, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption}));
                            }
                            // The listener is set again on each rebuild.
                            _list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    View v = view.findViewById(R.id.list_complex_background);
                                    v.setSelected(true);
                                    // The position counts across all sections of the separated
                                    // adapter; only Map items are handled, and any other object
                                    // returned for a position is ignored.
                                    Object c = _listAdapter.getItem(position);
                                    if (c instanceof Map<?, ?>)
                                    {
                                        _selected = (Map<String, String>) c;

                                        ViewHolder holder = new ViewHolder();

                                        holder.id = _selected.get("id");
                                        holder.type = _selected.get("type");
                                        holder.title = _selected.get("title");
                                        holder.type = _selected.get("type");
                                        holder.url = _selected.get("url");

                                        // Rows with an empty id are shown but are not passed to
                                        // selectCurrentItem.
                                        if (!holder.id.equals(""))
                                        {
                                            selectCurrentItem(holder);
                                        }
                                    }

                                }
                            });

                            // The adapter is attached only after all sections are assembled, so
                            // the list switches to the new content in one step.
                            _list.setAdapter(_listAdapter);
                            IsLoading(0, false);
                        }

                        // A map failure leaves the list as it was and only stops the loading
                        // state; no dialog is shown here.
                        @Override
                        public void onFailure(RetrofitError error)
                        {
                            IsLoading(0, false);
                        }
                    });
                } else
                {
                    // Reached when the fragment has no activity, or when the body or its
                    // registration list is null.
                    IsLoading(0, false);
                }
            }

            @Override
            public void onFailure(RetrofitError error)
            {
                IsLoading(0, false);
            }
        });

        // Called once the first request has been issued, not from its callbacks.
        super.loadData();
    }

    @Override
    public Toolbar getToolbar()
    {
        // This fragment provides no toolbar of its own.
        return null;
    }
}
