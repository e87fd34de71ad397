/*
 * A card showing a participant's overall, gender and age-category positions. The constructor
 * inflates the layout, binds and colours the views in loadView, then fills them in setResult, so
 * that order is needed because setResult writes to the bound fields. The registration must be
 * non-null, because its style colour and gender and age drive the card.
 */
package nl.jalnedex.mmt.ui.cards.timing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;

public class ResultsCard extends FrameLayout {

    private final Context mContext;
    private final Registration mRegistration;
    private ParticipantResult mParticipantResult;

    private TextView overallPosition;
    private LinearLayout genderLayout;
    private TextView genderPosition;
    private TextView genderDescription;
    private LinearLayout categoryLayout;
    private TextView categoryPosition;
    private TextView categoryDescription;

    public ResultsCard(Context context, Registration registration, ParticipantResult participantResult) {
        super(context);
        mContext = context;
        mRegistration = registration;
        mParticipantResult = participantResult;

        View.inflate(mContext, R.layout.timing_card_results, this);
        loadView();
        setResult(participantResult);
    }

    /**
     * The three position numbers take the registration's style colour. The description texts keep
     * the layout colour.
     */
    private void loadView(){
        overallPosition = (TextView) findViewById(R.id.card_result_overall_position);
        genderLayout = (LinearLayout) findViewById(R.id.card_result_category_container);
        genderPosition = (TextView) findViewById(R.id.card_result_category_result);
        genderDescription = (TextView) findViewById(R.id.card_result_category_result_description);
        categoryLayout = (LinearLayout) findViewById(R.id.card_result_subcategory_container);
        categoryPosition = (TextView) findViewById(R.id.card_result_subcategory_result);
        categoryDescription = (TextView) findViewById(R.id.card_result_subcategory_result_description);

        overallPosition.setTextColor(mRegistration.getStyleColor());
        genderPosition.setTextColor(mRegistration.getStyleColor());
        categoryPosition.setTextColor(mRegistration.getStyleColor());
    }

    /**
     * A null result leaves the layout as inflated. In that case no positions are written and no
     * visibility is changed.
     */
    private void setResult(ParticipantResult result){
        if(result != null){
            overallPosition.setText(String.valueOf(result.OverallPosition));
            genderPosition.setText(String.valueOf(result.GenderPosition));
            categoryPosition.setText(String.valueOf(result.CategoryPosition));

            // The category label is built from the gender, so an unknown gender hides both rows. A
            // known gender with an unknown age hides only the category row. Visibility is set
            // explicitly in every branch, so the layout defaults do not matter.
            if(mRegistration.IsMale == null){
                genderLayout.setVisibility(View.GONE);
                categoryLayout.setVisibility(View.GONE);
            } else {
                genderLayout.setVisibility(View.VISIBLE);
                genderDescription.setText(mRegistration.IsMale ? getResources().getString(R.string.male) : getResources().getString(R.string.female));
                if(mRegistration.Age == null){
                    categoryLayout.setVisibility(View.GONE);
                } else {
                    categoryLayout.setVisibility(View.VISIBLE);
                    // For example, a female registration with age 40 reads as the female string, a
                    // space, then 40.
                    categoryDescription.setText(mRegistration.IsMale ? getResources().getString(R.string.male) + " " + mRegistration.Age : getResources().getString(R.string.female) + " " +mRegistration.Age);
                }
            }
        }
    }
}
