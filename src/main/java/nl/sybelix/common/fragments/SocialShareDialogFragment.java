/*
 * Builds a share dialog that offers Facebook, Twitter and a system share sheet for one of three
 * cases, each set up by a static factory. Every factory stores a state code (1 for a tracked
 * participant, 2 for live tracking, 3 for a training plan) along with titles, a share URL, a
 * description and the user name in the fragment arguments. onCreateDialog reads the state and
 * title back, picks the header text from the state and wires the buttons. The button handlers read
 * the share strings from the same arguments only when clicked, so nothing is copied into fields
 * beyond state and title.
 */
package nl.sybelix.common.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;

public class SocialShareDialogFragment extends DialogFragment {
    private LinearLayout mFacebookButton;

    private String mTitle;
    /**
     * Case code read from the arguments in onCreateDialog; the default 0 matches no header branch,
     * so the layout's own header texts remain.
     */
    private int mState;

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup goes
     * through the factories and the arguments rather than constructor parameters.
     */
    public SocialShareDialogFragment() {

    }

    /**
     * State 1 shares the live tracking URL for the configured event and the given chip code; the
     * app name stands in as the event name in the title and description.
     */
    public static SocialShareDialogFragment newTrackingParticipantInstance(SocialShareConfigProvider config, String participantName, String chipCode) {
        Context context = config.getContext();
        String eventName = config.getAppName();

        SocialShareDialogFragment f = new SocialShareDialogFragment();

        // Values go into the arguments Bundle so they come back with the fragment when it is
        // recreated.
        Bundle args = new Bundle();
        args.putInt("state", 1);
        args.putString("title", eventName);
        args.putString("share_title", eventName);

        args.putString("follow_name", participantName);

        // The eventId and chipcode placeholders are filled through StringFormatter; states 1 and 2
        // use the same URL and description templates.
        String url = StringFormatter.fromResource(context, R.string.social_share_url_live_tracking)
                .with("eventId", Integer.toString(config.getEventId()))
                .with("chipcode", chipCode).toString();
        args.putString("share_url", url);

        args.putString("share_description", StringFormatter.fromResource(context, R.string.social_share_description_live_tracking)
                .with("name", participantName)
                .with("eventName", eventName)
                .toString());

        // Only the state 1 header reads this value, but every factory stores it.
        args.putString("key_user_name", config.getUserName());

        f.setArguments(args);
        return f;
    }

    /**
     * Builds the same arguments as newTrackingParticipantInstance except for state 2, which makes
     * the header show the followed name instead of the user name.
     */
    public static SocialShareDialogFragment newLiveTrackingInstance(SocialShareConfigProvider config, String name, String runnerId) {
        Context context = config.getContext();
        String eventName = config.getAppName();

        SocialShareDialogFragment f = new SocialShareDialogFragment();

        Bundle args = new Bundle();
        args.putInt("state", 2);
        args.putString("title", eventName);
        args.putString("share_title", eventName);

        args.putString("follow_name", name);

        String url = StringFormatter.fromResource(context, R.string.social_share_url_live_tracking)
                .with("eventId", Integer.toString(config.getEventId()))
                .with("chipcode", runnerId).toString();
        args.putString("share_url", url);

        args.putString("share_description", StringFormatter.fromResource(context, R.string.social_share_description_live_tracking)
                .with("name", name)
                .with("eventName", eventName)
                .toString());

        args.putString("key_user_name", config.getUserName());

        f.setArguments(args);

        return f;
    }

    /**
     * State 3 stores no follow_name; its URL template takes only the event id, and the description
     * names the training plan in place of a person.
     */
    public static SocialShareDialogFragment newTrainingPlanInstance(SocialShareConfigProvider config, String trainingPlan) {
        Context context = config.getContext();
        String eventName = config.getAppName();

        SocialShareDialogFragment f = new SocialShareDialogFragment();

        Bundle args = new Bundle();
        args.putInt("state", 3);
        args.putString("title", eventName);
        args.putString("share_title", eventName);

        String url = StringFormatter.fromResource(config.getContext(), R.string.social_share_url_training_plan)
                .with("eventId", Integer.toString(config.getEventId()))
                .toString();
        args.putString("share_url", url);

        args.putString("share_description", StringFormatter.fromResource(context, R.string.social_share_description_training_plan)
                .with("name", trainingPlan)
                .with("eventName", eventName)
                .toString());

        args.putString("key_user_name", config.getUserName());

        f.setArguments(args);

        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, state stays 0 and the title stays null.
        Bundle args = getArguments();

        if (args != null) {
            mState = args.getInt("state");
            mTitle = args.getString("title");
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.shared_share_dialog, null);
        TextView titlePrefixTextView = (TextView) v.findViewById(R.id.share_dialog_name_prefix_1);
        TextView titleTextView = (TextView) v.findViewById(R.id.share_dialog_name);
        // The state picks the header: 2 shows the followed name, 1 the user name, and 3 the title,
        // which every factory sets to the app name.
        if (mState == 2) {
            titlePrefixTextView.setText(getString(R.string.social_share_you_are_now_tracking));
            titleTextView.setText(args.getString("follow_name"));
        }
        else if  (mState == 1) {
            titlePrefixTextView.setText("You are ready to run");
            titleTextView.setText(args.getString("key_user_name"));
        }else if  (mState == 3) {
            titlePrefixTextView.setText(getString(R.string.social_share_you_are_now_tracking));
            titleTextView.setText(mTitle);
        }

        mFacebookButton = (LinearLayout) v.findViewById(R.id.live_share_facebook);

        // The Twitter and more-options buttons share one listener that branches on the clicked
        // view's id.
        v.findViewById(R.id.live_share_twitter_post).setOnClickListener(mShareOnClickListener);
        v.findViewById(R.id.live_share_more).setOnClickListener(mShareOnClickListener);
        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SocialShareDialog", "Facebook share button onClick");
                // Facebook sharing takes the title, description and URL from the arguments at
                // click time; the three callbacks only log the outcome.
                FacebookWrapper.getInstance().showShareDialog(getActivity(), new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.d("SocialShareDialog", "FB share onSuccess");
                    }

                    @Override
                    public void onCancel() {
                        Log.d("SocialShareDialog", "FB share onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("SocialShareDialog", "FB share onError: " + error.toString());
                    }
                }, args.getString("share_title"), args.getString("share_description"), args.getString("share_url"));
            }
        });

        // Requires the host to be an AppCompatActivity with a support action bar, because the
        // dialog is built on that bar's themed context.
        return new AlertDialog.Builder(((AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext())
                .setPositiveButton(getString(R.string.done),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mState == 2) {
                                }
                                else if (mState == 1) {
                                }
                            }
                        }
                )
                .setView(v)
                .create();
    }

    private View.OnClickListener mShareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.live_share_twitter_post) {
                // Opens the Twitter web tweet intent with only the description, URL-encoded so
                // spaces and symbols such as ampersands cannot break the text parameter.
                Intent sendTweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(getArguments().getString("share_description"))));
                startActivity(sendTweetIntent);
            } else if (v.getId() == R.id.live_share_more) {
                String url = getArguments().getString("share_url");
                // The text is the description, then ". ", then the see-more resource filled with
                // the share URL; string concatenation appends the formatter through its toString.
                String shareText = getArguments().getString("share_description") + ". "
                        + StringFormatter.fromResource(getActivity(), R.string.social_share_see_more_url)
                        .with("url", url);
                shareMessage(getArguments().getString("share_title"), shareText);
            }
        }
    };

    /**
     * Sends plain text through ACTION_SEND wrapped in a chooser, so the user picks the target app
     * each time; the title goes in as the subject.
     */
    private void shareMessage(String title, String body) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }
}
