/*
 * Abstract base for the pages of the selection pager. It defines the keys used in list item maps
 * and the identifier types an item can carry, a factory that builds those maps, and a ViewHolder
 * that keeps a row's views together with the values needed after a tap. On attach it finds the
 * progress bar in the hosting activity, shows it and stores the application object. Pages report
 * loading through IsLoading, which keeps the bar visible while any page is busy. A tapped row
 * reaches the listener given to setListener through selectCurrentItem, so setListener has to be
 * called before any row can be selected.
 */
package nl.jalnedex.mmt.fragments.activity.select;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.interfaces.ActivitySelectFragmentListener;

public abstract class ActivitySelectBaseFragmentBase extends BaseFragment {

    private static final String TAG = "SelectBase";

    /**
     * Names of the identifier slot an item's id belongs to; the pager matches an item's type
     * against these to pick the request parameter when loading it.
     */
    public static final String TYPE_GENERIC = "id";
    public static final String TYPE_TRAINING = "trainingId";
    public static final String TYPE_LOOPGROEP = "loopgroepTrainingId";
    public static final String TYPE_PARCOURS = "parcoursId";
    public static final String TYPE_TIJD = "tijdId";

    /**
     * Keys of every map built by createItem.
     */
    protected static final String ITEM_TITLE = "title";
    protected static final String ITEM_CAPTION = "caption";
    protected static final String ITEM_ID = "id";
    protected static final String ITEM_TYPE = "type";
    protected static final String ITEM_URL = "url";

    protected MmtApplication mApp;
    protected ProgressBar mProgressBar;
    protected ActivitySelectFragmentListener mActivitySelectFragmentListener;

    protected boolean isFront = false; // True zodra deze pagina volledig voorin word getoon
    protected boolean isLoaded = false; // True zodra de data al geladen is

    /**
     * Builds an item with only a title and caption; id, type and url are stored as empty strings.
     */
    public static Map<String, ?> createItem(String title, String caption){

        return createItem("", "", title, caption, "");
    }

    /**
     * All five keys are always present; a null argument is stored as null, which HashMap allows.
     */
    public static Map<String, ?> createItem(String id, String type, String title, String caption, String url){

        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_ID, id);
        item.put(ITEM_TYPE, type);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        item.put(ITEM_URL, url);
        return item;
    }

    /**
     * Holds a row's views plus the values the pager needs once it is selected: id and type to load
     * the item, title and url to open its info page.
     */
    public static class ViewHolder{

        public View listitem;

        public TextView titleLabel;

        public TextView detailsLabel;

        public String id;

        public String type;

        public String title;

        public String url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The pager's loading bar, shared by its pages.
        mProgressBar = (ProgressBar) activity.findViewById(R.id.activity_select_progress);
        // The bar is shown as soon as the page attaches, before any loading is reported; IsLoading
        // or onDestroy hides it again.
        setProgressbarVisible(true);
        mApp = ((MmtApplication)activity.getApplication());
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        setProgressbarVisible(false);
        mFragmentListener = null;
    }

    public void loadData(){

        /* *
         * Dit is een basis implementatie die aangeeft dat de data geladen is.
         *
         * Override deze functie in een derivaat van deze class.
         * */
        isLoaded = true;
    }

    public void setListener(ActivitySelectFragmentListener listener){

        mActivitySelectFragmentListener = listener;
    }

    public void selectCurrentItem(ViewHolder vh){

        // Throws NullPointerException if setListener was never called.
        mActivitySelectFragmentListener.ListItemSelected(vh);
    }

    /**
     * Last reported loading state per page position; a repeated report for the same position
     * overwrites the earlier one.
     */
    private HashMap<Integer, Boolean> mFragmentsCurrentlyLoading = new HashMap<>();

    public void IsLoading(int fragmentPos, boolean isLoading){

        Log.i("IsLoading", "Fragment " + fragmentPos + " is loading: " + isLoading);

        mFragmentsCurrentlyLoading.put(fragmentPos, isLoading);

        //Update progressbar
        if(mActionBarFragmentListener != null) {

            int loadCounter = 0;
            for (Boolean aBoolean : mFragmentsCurrentlyLoading.values()){

                if(aBoolean){

                    loadCounter++;
                }
            }

            setProgressbarVisible(loadCounter > 0);

            Log.i("IsLoading", loadCounter + "");
        }
    }

    @Override
    public int getActionBarConfig() {

        return 0;
    }

    @Override
    public String getActionBarTitle() {

        return getString(R.string.workout);
    }

    protected void setProgressbarVisible(boolean visible){

        if(mProgressBar != null){

            // Indeterminate, since no progress amount is ever known.
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
