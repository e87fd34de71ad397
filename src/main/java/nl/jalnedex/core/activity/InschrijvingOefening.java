/*
 * Describes one exercise in a plan by title, duration, type code and intensity code. It converts
 * to the OefeningSamenvatting API model and builds display text from string resources. The
 * activity word for types 2 to 4 depends on the app's activity setting, and intensity and activity
 * are combined through a template except for type 1 or intensity 3.
 */
package nl.jalnedex.core.activity;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.OefeningSamenvatting;

public class InschrijvingOefening {

    public String Titel;
    public int DuurInSecondes;
    public int Type;
    public int Intensiteit;
    /**
     * Neither constructor nor toApiModel sets or copies this; it stays 0 unless assigned directly.
     */
    public int StartTijdInSecondes;

    public InschrijvingOefening(String titel, int duur, int type, int intensiteit) {
        Titel = titel;
        DuurInSecondes = duur;
        Type = type;
        Intensiteit = intensiteit;
    }

    /**
     * Copies the four fields the other constructor takes; StartTijdInSecondes of the source is not
     * copied.
     */
    public InschrijvingOefening(InschrijvingOefening oefening) {
        Titel = oefening.Titel;
        DuurInSecondes = oefening.DuurInSecondes;
        Type = oefening.Type;
        Intensiteit = oefening.Intensiteit;
    }

    /**
     * Copies the same four fields into a new API model; the start time is not included.
     */
    public OefeningSamenvatting toApiModel() {
        OefeningSamenvatting samenvatting = new OefeningSamenvatting();
        samenvatting.DuurInSecondes = DuurInSecondes;
        samenvatting.Intensiteit = Intensiteit;
        samenvatting.Titel = Titel;
        samenvatting.Type = Type;
        return samenvatting;
    }

    public String duurForDisplay(BaseApplication app) {
        return RunDataFormatter.secondesToDisplay(DuurInSecondes, false);
    }

    public String oefeningForDisplay(BaseApplication app) {
        return oefeningForDisplay(Intensiteit, Type, app);
    }

    /**
     * Type 1 or intensity 3 shows the activity text alone; otherwise the template gets the
     * intensity text and the lowercased activity text. Unknown codes give empty strings, so
     * intensity 7 with type 2 fills the template with an empty intensity.
     */
    public static String oefeningForDisplay(int intensiteit, int type, BaseApplication app) {
        String intensiteitDisplay = getIntensiteitForDisplay(intensiteit, app);
        String bezigheidDisplay = getBezigheidForDisplay(type, app);

        if (type == 1 || intensiteit == 3) {
            return bezigheidDisplay;
        }

        return StringFormatter.fromResource(app.getApplicationContext(), R.string.core_activity_exercise_title_template)
                .with("intensity", intensiteitDisplay)
                .with("activity", bezigheidDisplay.toLowerCase())
                .toString();
    }

    /**
     * Codes 1 to 5 map to their resource strings; any other code gives an empty string.
     */
    private static String getIntensiteitForDisplay(int intensiteit, BaseApplication app) {
        String intensiteitDisplay = "";
        switch (intensiteit) {
            case 1:
                intensiteitDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_intensity_1);
                break;

            case 2:
                intensiteitDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_intensity_2);
                break;

            case 3:
                intensiteitDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_intensity_3);
                break;

            case 4:
                intensiteitDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_intensity_4);
                break;

            case 5:
                intensiteitDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_intensity_5);
                break;
        }
        return intensiteitDisplay;
    }

    /**
     * Codes 1 to 5 and 99 are known, others give an empty string. For types 2 to 4 the activity
     * setting picks the variant: 8 selects the iceskating string, 2 the cycling string for types 3
     * and 4, and 1 the running string for type 4 only. Any other setting falls back to the plain
     * string.
     */
    private static String getBezigheidForDisplay(int type, BaseApplication app) {
        String bezigheidDisplay = "";
        switch (type) {
            case 1:
                bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_1);
                break;

            case 2:
                if (app.getSettings().getActiviteit() == 8) {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_2_iceskating);
                } else {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_2);
                }
                break;

            case 3:
                if (app.getSettings().getActiviteit() == 8) {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_3_iceskating);
                } else if (app.getSettings().getActiviteit() == 2) {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_3_cycling);
                } else {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_3);
                }
                break;

            case 4:
                if (app.getSettings().getActiviteit() == 1) {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_4_running);
                } else if (app.getSettings().getActiviteit() == 8) {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_4_iceskating);
                } else if (app.getSettings().getActiviteit() == 2) {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_4_cycling);
                } else {
                    bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_4);
                }
                break;

            case 5:
                bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_5);
                break;

            case 99:
                bezigheidDisplay = app.getApplicationContext().getString(R.string.core_activity_exercise_activity_99);
                break;
        }
        return bezigheidDisplay;
    }
}
