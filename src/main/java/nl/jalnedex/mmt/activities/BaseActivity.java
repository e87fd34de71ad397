/*
 * Base activity for the app's screens. It records which instances are started and registers each
 * with the default EventBus while started. It turns NotificationEvent posts into dialogs or a
 * participant lookup. Fragment changes go through replaceFragment overloads that tag each fragment
 * with its class name and can reuse one already held under that tag. It also drives the action
 * bar's home button and passes activity results to the Google sign-in and FacebookWrapper helpers.
 * Subclasses rely on mApp, which onCreate sets before super.onCreate, and must call super in
 * onStart and onStop so EventBus registration stays paired.
 */
package nl.jalnedex.mmt.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import de.greenrobot.event.EventBus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.event.ParticipantDetailActivity;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.content.EventMediaFragment;
import nl.jalnedex.mmt.fragments.event.content.EventUpdatesFragment;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.jalnedex.mmt.interfaces.events.NotificationEvent;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.GoogleSignInWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.livenew.FindParticipantsResponse;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener,
        FragmentListener {
    private static final String TAG = BaseActivity.class.getName();
    /**
     * Started state per activity, keyed by hashCode(). onStop sets an entry to false instead of
     * removing it, so the map only grows and appHasActiveActivity has to look for any true value.
     */
    private static HashMap<Integer, Boolean> activeActivities = new HashMap<>();

    protected MmtApplication mApp;
    /**
     * Stored by SetKeyListener; this class only holds the reference.
     */
    public ActivityKeyListener mKeyListener;
    /**
     * True only after setActionBarConfig(0); while it is false, onOptionsItemSelected does not
     * treat the home item as back.
     */
    private boolean mActionbarBackButtonEnabled;

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here means onEvent(NotificationEvent), and any subclass onEvent methods,
        // receive posts only between onStart and onStop.
        EventBus.getDefault().register(this);
        activeActivities.put(this.hashCode(), true);
    }

    @Override
    protected void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
        activeActivities.put(this.hashCode(), false);
    }

    /**
     * True if at least one activity is between onStart and onStop. If no activity was ever
     * started, the map is empty and the result is false.
     */
    public static boolean appHasActiveActivity(){
        boolean returnValue = false;
        for(Boolean active : activeActivities.values())
        {
            if (active != null)
                if (active) {
                    returnValue = true;
                    break;
                }
        }
        return  returnValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // transition animation on load
        this.requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Assigned before super.onCreate so subclasses can use mApp as soon as their call to
        // super.onCreate returns.
        mApp = (MmtApplication) getApplication();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // A low-memory callback is only reported to analytics; nothing is released here.
        AnalyticsWrapper.sendAppStateEvent(getString(R.string.analytics_app_state_memory_warning));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment) {
        // Start of the overload chain: adds to the back stack, uses no animations, and ends in the
        // six-argument overload with a null tag.
        this.replaceFragment(containerViewId, fragment, true);
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackstack) {
        this.replaceFragment(containerViewId, fragment, 0, 0, addToBackstack);
    }

    /**
     * Same tag-reuse steps as the six-argument overload, but with pop animations, and only
     * BrowserFragment is exempt from reuse.
     */
    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean addToBackStack) {
        if (fragment != null) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // The tag is the fragment's class name, so any two instances of one class share a tag
            // and at most one of them is found.
            String tag = this.getTagForFragment(fragment);
            Fragment existing = this.getSupportFragmentManager().findFragmentByTag(tag);

            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);

            // Animations are set only if both enterAnim and exitAnim are non-zero. For example,
            // enterAnim set with exitAnim 0 sets none, and the pop animations are skipped too.
            if (!(enterAnim == 0 || exitAnim == 0))
                fragmentTransaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);

            // When a fragment with this class tag is already in the manager, that instance is put
            // back in the container and the passed fragment, with any arguments set on it, is not
            // used.
            if (existing != null && !(fragment instanceof BrowserFragment)){
                Log.w(TAG, "Fragment already found, running that instead.");
                fragmentTransaction.replace(containerViewId, existing, tag);
            } else {
                fragmentTransaction.replace(containerViewId, fragment, tag);
            }
            // commit even if the activity state has already been saved
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void replaceFragment(int containerViewId, Fragment fragment, int enterAnim, int exitAnim, boolean addToBackStack) {
        this.replaceFragment(containerViewId, fragment, enterAnim, exitAnim, addToBackStack, null);
    }

    /**
     * A null fragment is only logged. BrowserFragment, EventMediaFragment and EventUpdatesFragment
     * always go in as the new instance; other classes reuse an existing fragment with the same
     * tag.
     */
    public void replaceFragment(int containerViewId, Fragment fragment, int enterAnim, int exitAnim, boolean addToBackStack, String tag) {
        if (fragment == null)
            Log.e(TAG,"trying to replace with NULL fragment");
        else {
            FragmentManager fm = getSupportFragmentManager();
            String backStateName = this.getTagForFragment(fragment);
            FragmentTransaction transaction  = fm.beginTransaction();

            if (addToBackStack)
                transaction.addToBackStack(backStateName);

            // Only enter and exit animations are set, so popping this entry off the back stack
            // runs no animation.
            if (!(enterAnim == 0 || exitAnim == 0))
                transaction.setCustomAnimations(enterAnim, exitAnim);

            Fragment existing = fm.findFragmentByTag(backStateName);

            if (existing != null && !(fragment instanceof BrowserFragment) && !(fragment instanceof EventMediaFragment) && !(fragment instanceof EventUpdatesFragment)) {
                Log.w(TAG, "Fragment already found, running that instead.");
                transaction.replace(containerViewId, existing, backStateName);
            } else {
                transaction.replace(containerViewId, fragment, backStateName);
            }

            // commit even if the activity state has already been saved
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds on top of whatever the container already holds, tagged by class name. The fragment must
     * be non-null, and because plain commit() is used, this must be called before the activity
     * state is saved.
     */
    public void addFragment(int containerViewId, Fragment fragment){
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(containerViewId, fragment, fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Removes without animation; a null fragment is ignored.
     */
    public void removeFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = this.getSupportFragmentManager();
            fm.beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    /**
     * Removes the fragment with animId as its exit animation, or with none when animId is 0; a
     * null fragment is ignored.
     */
    @Override
    public void removeFragment(Fragment fragment, int animId) {
        if (fragment != null) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if(animId == 0) {
                transaction.remove(fragment);
            } else {
                // animId serves as the exit and pop-exit animation. Enter and pop-enter get none.
                transaction.setCustomAnimations(0, animId, 0, animId);
                transaction.remove(fragment);
            }

            transaction.commit();
        }
    }

    @Override
    public void setTitle(String title) {
        Log.d(TAG, "setTitle: "+title);
        // getSupportActionBar returns null when the activity has no action bar, and then the title
        // is not shown anywhere.
        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(title);
    }

    @Override
    public void setActionBarConfig(int config)
    {
        ActionBar ab = this.getSupportActionBar();

        if (ab != null) {
            // Config 0 shows the bar with home-as-up and turns on back handling for the home item;
            // 1 hides the bar and turns that handling off; any other value leaves both unchanged.
            switch (config) {
                case 0: // normal
                    ab.show();
                    ab.setHomeButtonEnabled(true);
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setDisplayShowTitleEnabled(true);
                    mActionbarBackButtonEnabled = true;
                    break;
                case 1: // invisible
                    ab.hide();
                    mActionbarBackButtonEnabled = false;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mgr = this.getSupportFragmentManager();
        // The fragment in main_activity_container is removed first. The default back handling then
        // pops the back stack or finishes the activity.
        Fragment frag = mgr.findFragmentById(R.id.main_activity_container);
        if (frag != null) {
            mgr.beginTransaction().remove(frag).commit();
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemid = item.getItemId();

        // Home acts as back only after setActionBarConfig(0). Otherwise false is returned, so the
        // item counts as unhandled.
        if (mActionbarBackButtonEnabled && itemid == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * set the activity key listener
     * @param keyListener
     */
    public void SetKeyListener(ActivityKeyListener keyListener)
    {
        this.mKeyListener = keyListener;
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate of the named package under the tag
     * "KeyHash:". If the package is not found or the digest algorithm is unavailable, the
     * exception is swallowed and nothing is logged.
     */
    protected void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "nl.jalnedex.yorkshireseries",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Class name is both the fragment tag and the back-stack name in every transaction built here.
     */
    private String getTagForFragment(Fragment fragment){
        return fragment.getClass().getName();
    }

    /**
     * EventBus delivers NotificationEvent posts here, by its onEvent naming rule, while the
     * activity is registered. A null or empty message is ignored. A live-update notification leads
     * to a participant lookup, either at once or, when showDialog is set, after the user confirms.
     * Any other type only shows the message under the event's configured name.
     */
    public void onEvent(final NotificationEvent event) {
        if(!StringUtil.isNullOrEmpty(event.Message)) {
            if(event.Type != null && event.Type.equals(NotificationEvent.NOTIFICATION_TYE_LIVEUPDATE)) {
                if (event.showDialog) {
                    DialogHelpers.showConfirmMessagebox(this, mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name, event.Message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            followParticipantFromNotification(event);
                        }
                    });
                } else {
                    followParticipantFromNotification(event);
                }
            } else {
                DialogHelpers.showMessagebox(this, mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name, event.Message);
            }
        }
    }

    private void followParticipantFromNotification(final NotificationEvent event) {
        // If the response holds at least one registration and the first is non-null, that
        // registration is posted as a sticky event so ParticipantDetailActivity can still receive
        // it after it starts. Any other response, or a failed call, falls back to showing the
        // notification text.
        CancelableCallback<FindParticipantsResponse> callback = new CancelableCallback<FindParticipantsResponse>() {

            @Override
            public void onSuccess(FindParticipantsResponse findParticipantsResponse, Response response) {
                if (findParticipantsResponse != null && findParticipantsResponse.Registrations != null
                        && !findParticipantsResponse.Registrations.isEmpty()
                        && findParticipantsResponse.Registrations.get(0) != null) {
                    EventBus.getDefault().postSticky(findParticipantsResponse.Registrations.get(0));

                    Intent intent = new Intent(BaseActivity.this, ParticipantDetailActivity.class);
                    startActivity(intent);
                } else {
                    DialogHelpers.showMessagebox(BaseActivity.this, mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name, event.Message);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                DialogHelpers.showMessagebox(BaseActivity.this, mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Name, event.Message);
            }
        };

        // The query has the form id:<externalId>; for example, externalId 42 gives "id:42". It is
        // scoped to the app's current event id.
        MmtRetrofitApiClient.getLiveService().FindParticipants(mApp.getEventId(), "id:" + event.externalId, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Google sign-in request code
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleSignInWrapper.handleSignInResult(result);
        }

        Log.d(TAG, "onActivityResult");
        FacebookWrapper.getInstance().onActivityResult(requestCode, resultCode, data);

    }
}
