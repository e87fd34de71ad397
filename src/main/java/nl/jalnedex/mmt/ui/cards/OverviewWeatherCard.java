/*
 * Shows weather for the event's location on an overview tile, with a choice of Celsius or
 * Fahrenheit. Each constructor runs setup, which inflates the tile layout once, loads the weather
 * icon font and wires the overflow icon to a unit-picking dialog. onLoad takes the application
 * from the fragment's activity, sends the event's coordinates to the weather service and, on
 * success, stores the response and calls displayWeather. displayWeather reads the unit from the
 * settings held by mApp, so mApp must be set before it runs. The dialog saves the chosen unit and
 * redraws from the stored model without a new request.
 */
package nl.jalnedex.mmt.ui.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.interfaces.LoadTile;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.WeersinformatieModel;
import nl.sybelix.common.converters.WeatherConverter;
import nl.sybelix.common.util.DateUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OverviewWeatherCard extends FrameLayout implements LoadTile {

    /**
     * Icon font loaded from assets in setup and applied by setupWeatherTypeView to the text views
     * inside each weather-type panel.
     */
    private Typeface WEATHER_FONT;
    /**
     * Cached copy of the unit setting. It is refreshed from settings when the dialog opens (if
     * mApp is set) and at the start of displayWeather.
     */
    private boolean mTempIsCelsius;
    /**
     * Temperature suffix: a space, a degree sign, then the short unit string. It is rebuilt on
     * every displayWeather so it follows the current unit.
     */
    private String DEGREE;
    /**
     * Last successful weather response. It stays null until onSuccess stores one, and
     * displayWeather draws nothing while it is null.
     */
    private WeersinformatieModel mModel;
    private MmtApplication mApp;

    /**
     * Numeric weather codes as carried by the model's WeerType fields. getStringValue compares
     * against them, and setupWeatherTypeView uses the same number to find the panel to show.
     */
    public enum WeerType {
        Zonnig(1), HalfBewolkt(2), Bewolkt(3), Regenachtig(4), Onweer(5), Sneeuw(6), Hagel(7), Mist(8), Winderig(9);

        private final int value;

        WeerType(int value) {

            this.value = value;
        }

    }

    /**
     * Compares the code with each constant's value in turn and returns the matching localized
     * description. Any code outside 1 to 9, for example 0, falls through to null.
     */
    public String getStringValue(int i) {
        if (i == WeerType.Zonnig.value)
            return getResources().getString(R.string.event_home_tile_weather_sunny);
        if (i == WeerType.HalfBewolkt.value)
            return getResources().getString(R.string.event_home_tile_weather_slightly_overcast);
        if (i == WeerType.Bewolkt.value)
            return getResources().getString(R.string.event_home_tile_weather_clouded);
        if (i == WeerType.Regenachtig.value)
            return getResources().getString(R.string.event_home_tile_weather_rainy);
        if (i == WeerType.Onweer.value)
            return getResources().getString(R.string.event_home_tile_weather_thunder);
        if (i == WeerType.Sneeuw.value)
            return getResources().getString(R.string.event_home_tile_weather_snow);
        if (i == WeerType.Hagel.value)
            return getResources().getString(R.string.event_home_tile_weather_hail);
        if (i == WeerType.Mist.value)
            return getResources().getString(R.string.event_home_tile_weather_fog);
        if (i == WeerType.Winderig.value)
            return getResources().getString(R.string.event_home_tile_weather_windy);

        return null;
    }

    private View mView;

    public OverviewWeatherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewWeatherCard(Context context) {
        super(context);
        setup();
    }

    public OverviewWeatherCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Inflation sits behind the mView null check, so the layout and click listener are set up only
     * once per instance.
     */
    private void setup()
    {
        Context context = getContext();

        if(mView == null) {
            mView = inflate(getContext(), R.layout.tile_weather, this);

            ImageView overflowIcon = (ImageView) mView.findViewById(R.id.tile_weather_overflow_icon);
            overflowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // Index 0 is Celsius and index 1 is Fahrenheit. The preselection below and
                        // the switch in the choice listener rely on this order.
                        CharSequence[] items = {getResources().getString(R.string.celsius), getResources().getString(R.string.fahrenheit)};

                        // Before onLoad, mApp is null and the preselection uses the field's
                        // current value. On a fresh instance that is false, which preselects
                        // Fahrenheit.
                        if (mApp != null)
                            mTempIsCelsius = mApp.getSettings().tempUnitIsCelsius();

                        AlertDialog.Builder builder = new AlertDialog.Builder(OverviewWeatherCard.this.getContext());
                        builder.setTitle(getResources().getString(R.string.event_home_tile_weather_select_temperature_unit));
                        builder.setSingleChoiceItems(items, mTempIsCelsius ? 0 : 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Lets a unit be picked before onLoad has run. Without mApp, the
                                // settings write and displayWeather would have no application to
                                // use.
                                if (mApp == null)
                                    mApp = (MmtApplication) getContext().getApplicationContext();
                                switch (i) {
                                    case 0:
                                        mApp.getSettings().tempUnitIsCelsius(true);
                                        break;
                                    case 1:
                                        mApp.getSettings().tempUnitIsCelsius(false);
                                        break;
                                }

                                // Redraws at once with the new unit from the already stored model.
                                // If nothing has loaded yet, displayWeather returns without
                                // changing text.
                                displayWeather();

                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
            });
        }

        if (WEATHER_FONT == null) {
            WEATHER_FONT = Typeface.createFromAsset(context.getAssets(), "fonts/iconvault_forecastfont.ttf");
        }
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

        // Set here, and displayWeather reads the settings through it. The unit dialog also sets
        // it from the application context when a unit is picked before onLoad.
        mApp = (MmtApplication) fragment.getActivity().getApplication();

        // The coordinates come from the event configuration, not from the device.
        double latitude = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Latitude;
        double longitude = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.Longitude;

        RetrofitApiClient.getGeneralService().GetWeersinformatie(latitude, longitude, new CancelableCallback<WeersinformatieModel>() {
            @Override
            public void onSuccess(WeersinformatieModel weersinformatieModel, Response response) {

                // The response is kept and drawn only when the view still has a context and the
                // body is non-null. Otherwise the tile keeps what it showed before.
                if (getContext() != null && weersinformatieModel != null) {
                    mModel = weersinformatieModel;
                    displayWeather();
                }
            }

            // Failures are ignored, so the tile keeps any earlier model and text.
            @Override
            public void onFailure(RetrofitError retrofitError) {

            }
        });
    }

    /**
     * Fills all tile text from mModel in the unit stored in settings. mApp must be non-null here,
     * because it is dereferenced before any check.
     */
    private void displayWeather() {

        mTempIsCelsius = mApp.getSettings().tempUnitIsCelsius();
        DEGREE = mTempIsCelsius ? " " + Character.toString((char) 0x00B0) + getContext().getString(R.string.celsius_short) : " " + Character.toString((char) 0x00B0) + getContext().getString(R.string.fahrenheit_short);

        TextView locationName = (TextView) findViewById(R.id.weather_location_name);
        TextView currentTemp = (TextView) findViewById(R.id.weather_temperature);

        LinearLayout weatherTypesLayout = (LinearLayout) findViewById(R.id.weather_type_today);
        LinearLayout weatherTypeLayoutDay1 = (LinearLayout) findViewById(R.id.weather_type_day1);
        LinearLayout weatherTypeLayoutDay2 = (LinearLayout) findViewById(R.id.weather_type_day2);
        LinearLayout weatherTypeLayoutDay3 = (LinearLayout) findViewById(R.id.weather_type_day3);

        TextView weatherExtraInfo = (TextView) findViewById(R.id.weather_extra);

        TextView day1 = (TextView) findViewById(R.id.weather_day1);
        TextView day2 = (TextView) findViewById(R.id.weather_day2);
        TextView day3 = (TextView) findViewById(R.id.weather_day3);
        TextView day1_max = (TextView) findViewById(R.id.weather_day1_max);
        TextView day1_min = (TextView) findViewById(R.id.weather_day1_min);
        TextView day2_max = (TextView) findViewById(R.id.weather_day2_max);
        TextView day2_min = (TextView) findViewById(R.id.weather_day2_min);
        TextView day3_max = (TextView) findViewById(R.id.weather_day3_max);
        TextView day3_min = (TextView) findViewById(R.id.weather_day3_min);

        // If any section of the model is missing, the method stops before writing any text or
        // icons. The views then keep their previous contents.
        if (mModel == null || mModel.Vandaag == null || mModel.Nu == null || mModel.Morgen == null || mModel.Overmorgen == null || mModel.Neerslag == null)
            return;

        // The large icon and the first day's small icon both use the current (Nu) weather type, at
        // 70 sp and 20 sp. Later days use their own forecast types.
        setupWeatherTypeView(weatherTypesLayout, mModel.Nu.WeerType, 70);
        setupWeatherTypeView(weatherTypeLayoutDay1, mModel.Nu.WeerType, 20);
        setupWeatherTypeView(weatherTypeLayoutDay2, mModel.Morgen.WeerType, 20);
        setupWeatherTypeView(weatherTypeLayoutDay3, mModel.Overmorgen.WeerType, 20);

        locationName.setText(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.City);
        // Celsius shows the model value as it is. Fahrenheit first takes intValue(), which drops
        // any fraction before conversion; for example, 21.7 becomes 21.
        currentTemp.setText(mTempIsCelsius ? mModel.Nu.Temperatuur + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Nu.Temperatuur.intValue()) + DEGREE);

        weatherExtraInfo.setText(getStringValue(mModel.Nu.WeerType.intValue()));

        // Day labels are the abbreviated weekday names, in the default locale, for today, today +
        // 1 and today + 2. They line up with the Vandaag, Morgen and Overmorgen values below.
        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        day1.setText(sdf.format(today));
        day2.setText(sdf.format(DateUtil.addDaysToDate(today, 1)));
        day3.setText(sdf.format(DateUtil.addDaysToDate(today, 2)));

        // The first day's min and max come from Vandaag, while its icon above comes from Nu.
        day1_max.setText(mTempIsCelsius ? mModel.Vandaag.TemperatuurMax + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Vandaag.TemperatuurMax.intValue()) + DEGREE);
        day1_min.setText(mTempIsCelsius ? mModel.Vandaag.TemperatuurMin + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Vandaag.TemperatuurMin.intValue()) + DEGREE);
        day2_max.setText(mTempIsCelsius ? mModel.Morgen.TemperatuurMax + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Morgen.TemperatuurMax.intValue()) + DEGREE);
        day2_min.setText(mTempIsCelsius ? mModel.Morgen.TemperatuurMin + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Morgen.TemperatuurMin.intValue()) + DEGREE);
        day3_max.setText(mTempIsCelsius ? mModel.Overmorgen.TemperatuurMax + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Overmorgen.TemperatuurMax.intValue()) + DEGREE);
        day3_min.setText(mTempIsCelsius ? mModel.Overmorgen.TemperatuurMin + DEGREE : WeatherConverter.CelciusToFahrenheit(mModel.Overmorgen.TemperatuurMin.intValue()) + DEGREE);
    }

    /**
     * First sets the font and size on every TextView that sits directly inside a RelativeLayout
     * child. It then hides all children and shows only the panel for the given code.
     */
    private void setupWeatherTypeView(LinearLayout weatherTypesLayout, int weatherType, int textSize) {

        for(int i=0; i<weatherTypesLayout.getChildCount();i++){
            if(weatherTypesLayout.getChildAt(i) instanceof RelativeLayout){
                RelativeLayout panel = (RelativeLayout) weatherTypesLayout.getChildAt(i);
                for(int j=0; j<panel.getChildCount();j++){
                    if(panel.getChildAt(j) instanceof TextView) {
                        ((TextView)panel.getChildAt(j)).setTypeface(WEATHER_FONT);
                        ((TextView)panel.getChildAt(j)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    }
                }
            }
        }

        // Panels are named "pnlWeerType<n>" in the layout; only the matching one is shown
        int id = getContext().getResources().getIdentifier("pnlWeerType" + weatherType, "id", getContext().getPackageName());
        View view = weatherTypesLayout.findViewById(id);

        // Hiding every child first makes sure the panel from an earlier call does not stay visible
        // next to the new one.
        for (int i = 0 ; i < weatherTypesLayout.getChildCount() ; i++) weatherTypesLayout.getChildAt(i).setVisibility(View.GONE);

        // If the code has no matching panel, every panel stays hidden.
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

}
