package nl.jalnedex.core.activity;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.util.MathUtils;

/**
 * Static formatting helpers. init must be called before any of them, because they read settings
 * and strings through mApp.
 */
public class RunDataFormatter {

    private static BaseApplication mApp;

    public static void init(BaseApplication application) {
        mApp = application;
    }

    /**
     * Geeft de afstand terug in kilometers, met maximaal twee decimalen
     *
     * @param distanceInMeter  de afstand in meters
     * @param showDistanceUnit of de unit mee getoond wordt
     * @return de opgemaakte waarde
     */
    public static String getDistanceInKmFormatted(float distanceInMeter, boolean showDistanceUnit) {
        // Haal het opmaakpatroon voor de afstand (kilometer afronding etc) op
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // Uses the device locale's decimal separator, drops trailing zeros and keeps at most two
        // decimals. For example, 1234 m gives "1.23" and 1000 m gives "1".
        DecimalFormat decimalFormat = new DecimalFormat("#.##", decimalFormatSymbols);

        // Geef de waarde terug
        return decimalFormat.format(distanceInMeter / 1000) + (showDistanceUnit ? " " + mApp.getString(R.string.kilometers_short) : "");

    }

    /**
     * Geeft de afstand terug in meters, kilometers of mijlen, afhankelijk van de instellingen
     *
     * @param distanceInMeter  de afstand in meters
     * @param showDistanceUnit of de unit mee getoond wordt
     * @return de opgemaakte waarde
     */
    public static String getFormattedDistance(float distanceInMeter,
                                              boolean showDistanceUnit) {
        String decimal = "";
        // Haal het opmaakpatroon voor de afstand (kilometer afronding etc) op
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        DecimalFormat decimalFormat = new DecimalFormat("#.##", decimalFormatSymbols);

        // Geef de waarde terug
        if (mApp.getSettings().speedUnitIsMetric()) {
            // In metric mode, kilometres are shown only for these two settings. Otherwise whole
            // metres with grouping are shown, for example 12345 gives "12,345".
            if ((mApp.getSettings().getActiviteit() == 2) || (mApp.getApplicationVersion() == 201)) {
                decimal = decimalFormat.format(distanceInMeter / 1000)
                        + (showDistanceUnit ? " " + mApp.getString(R.string.kilometers_short) : "");
            } else {
                decimalFormat = new DecimalFormat("###,###",
                        decimalFormatSymbols);
                decimal = decimalFormat.format(distanceInMeter)
                        + (showDistanceUnit ? " " + mApp.getString(R.string.meters_short) : "");
            }
        } else {
            decimal = decimalFormat.format(convertDistanceToImperial(distanceInMeter))
                    + (showDistanceUnit ? " " + mApp.getString(R.string.miles_short) : "");
        }

        // Geef de waarde terug
        return decimal;
    }

    /**
     * The caller supplies the number pattern. The value is in km for metric units, otherwise in
     * miles.
     */
    public static String getFormattedDistanceInKmOrMile(float distanceInMeter,
                                                        boolean showDistanceUnit, DecimalFormat decimalFormat) {
        String decimal = "";

        if (mApp.getSettings().speedUnitIsMetric()) {
            decimal = decimalFormat.format(distanceInMeter / 1000)
                    + (showDistanceUnit ? " " + mApp.getString(R.string.kilometers_short) : "");

        } else {
            decimal = decimalFormat.format(convertDistanceToImperial(distanceInMeter))
                    + (showDistanceUnit ? " " + mApp.getString(R.string.miles_short) : "");
        }
        return decimal;
    }

    /**
     * Geeft de snelheid netjes opgemaakt terug
     *
     * @param speed         de snelheid in km/u
     * @param showSpeedUnit of de unit mee getoont wordt
     * @return de opgemaakte waarde
     */
    public static String getFormattedSpeed(double speed, boolean showSpeedUnit, boolean showDecimals) {
        String result;

        // Indien de gebruiker het tempo wil
        if (mApp.getSettings().showSnelheidInPace()) {
            // Reken de snelheid om naar pace
            int pace = (int) MathUtils.round(RunData.calculatePaceFromSpeed((float) speed));

            // Indien de pace lager is dan 20 minuten, dan opmaken, anders een streepje
            if (pace < 20 * 60) {
                if (showSpeedUnit) {
                    if (mApp.getSettings().speedUnitIsMetric()) {
                        result = secondesToDisplay(pace, false) + " " + mApp.getString(R.string.pace_metric);
                    } else {
                        result = secondesToDisplay(pace, false) + " " + mApp.getString(R.string.pace_imperial);
                    }
                } else {
                    result = secondesToDisplay(pace, false);
                }
            } else {
                result = "-";
            }
        } else {
            // Het patroon voor decimalen
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            // showDecimals allows two decimals, otherwise one.
            DecimalFormat decimalFormat = new DecimalFormat(showDecimals ? "#.##" : "#.#", decimalFormatSymbols);

            if (mApp.getSettings().speedUnitIsMetric()) {
                result = showSpeedUnit ? decimalFormat.format(speed) + " " + mApp.getString(R.string.speed_metric_abbr) : decimalFormat.format(speed);
            } else {
                result = showSpeedUnit ? decimalFormat.format(convertSpeedToImperial(speed)) + " " + mApp.getString(R.string.speed_imperial_abbr)
                        : decimalFormat.format(convertSpeedToImperial(speed));
            }
        }

        return result;
    }


    /**
     * Unlike getFormattedSpeed, there is no 20-minute cap here, so any pace is formatted.
     */
    public static String getFormattedPace(double speed, boolean showSpeedUnit) {

        String pace;

        int paceInSeconds = (int) MathUtils
                .round(RunData.calculatePaceFromSpeed((float) speed));
        if (showSpeedUnit) {
            if (mApp.getSettings().speedUnitIsMetric()) {
                pace = secondesToDisplay(paceInSeconds, false) + " " + mApp.getString(R.string.pace_metric);
            } else {
                pace = secondesToDisplay(paceInSeconds, false) + " " + mApp.getString(R.string.pace_imperial);
            }
        } else {
            pace = secondesToDisplay(paceInSeconds, false);
        }
        return pace;

    }

    /**
     * Maakt een aantal secondes op als mm:ss, of als HH:mm:ss bij uren of forceHours
     */
    public static String secondesToDisplay(long value, boolean forceHours) {

        // Trek de secondes uit de tijd
        long calcMinutes = value / 60;
        long calcHours = calcMinutes / 60;
        calcMinutes = calcMinutes % 60;
        long calcSeconds = value % 60;

        // Maak een fake date aan voor het opmaakpatroon (met jaar 2000)
        Calendar cal = Calendar.getInstance();
        // The date only carries the fields for formatting. The calendar is lenient, so 24 hours or
        // more roll into the next day and HH shows the hours modulo 24. For example, 3725 s gives
        // "01:02:05" and 125 s gives "02:05".
        cal.set(2000, 0, 1, (int) calcHours, (int) calcMinutes, (int) calcSeconds);
        Date date = cal.getTime();

        if (forceHours || calcHours > 0) {
            return new SimpleDateFormat("HH:mm:ss").format(date);
        } else {
            return new SimpleDateFormat("mm:ss").format(date);
        }
    }

    /**
     * Fractions of a second are dropped from the output. For example, 3725.5 gives minutes 62.09 →
     * 2, hours 1.03 → 1 and seconds 5.5 → 5, shown as "01:02:05".
     */
    public static String secondesToDisplay(BigDecimal value, boolean forceHours) {

        // Trek de secondes uit de tijd
        BigDecimal calcMinutes = value.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
        BigDecimal calcHours = calcMinutes.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
        calcMinutes = calcMinutes.remainder(BigDecimal.valueOf(60));
        BigDecimal calcSeconds = value.remainder(BigDecimal.valueOf(60));

        BigDecimal afterCommaSeconds = value.subtract(value.setScale(0, RoundingMode.FLOOR)).movePointRight(value.scale());

        // Maak een fake date aan voor het opmaakpatroon (met jaar 2000)
        Calendar cal = Calendar.getInstance();
        cal.set(2000, 0, 1, calcHours.intValue(), calcMinutes.intValue(), calcSeconds.intValue());
        Date date = cal.getTime();

        if (forceHours || calcHours.intValue() > 0) {
            return new SimpleDateFormat("HH:mm:ss").format(date);
        } else {
            return new SimpleDateFormat("mm:ss").format(date);
        }
    }

    public static String getRunningTimeFormatted() {
        return secondesToDisplay((int) mApp.getRunData().getRunningTime(), true);
    }

    /**
     * Geeft de minutes terug uit een gehele hoeveelheid secondes
     *
     * @param totalSecs het totaal aantal secondes
     * @return de minuten binnen het uur
     */
    public static int secondsToMinutes(int totalSecs) {
        // Returns minutes within the hour. For example, 3725 gives 2.
        return (totalSecs % 3600) / 60;
    }

    /**
     * Rond een tijd af zodat er enkel relevante tijdinformatie over blijft
     * op een oefening
     *
     * @param totalSecs De tijd die de oefening gaat duren
     * @return Een string die voldoet aan de oefening/interval voltooidheid
     */
    public static String secondsToTimeLeft(int totalSecs, boolean secondsRounded) {
        // Bereken de tijd naar uren, minuten en seconden
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;

        // Rond de minuten af
        if (secondsRounded) {
            // With hours present, 30 seconds or more round up to the next minute. For example,
            // 3690 s (1h 1m 30s) becomes 1h 2m.
            if (((hours != 0) && (seconds >= 30))
                    ||
                    ((hours == 0) && (minutes != 0) && (seconds > 0))) {
                minutes += 1;
                seconds = 0;
                if (minutes == 60) {
                    hours += 1;
                    minutes = 0;
                }
            }
        }

        // Geef de resultaten weer in natuurlijke taal
        Context context = mApp.getApplicationContext();
        StringFormatter formatter = StringFormatter.fromResource(context, R.string.core_time_accuracy_template);

        // uur
        if (hours > 0) {
            formatter.with("hours", hours + context.getString(R.string.core_time_hour_short));
        } else {
            formatter.with("hours", "");
        }

        // minuut
        if ((minutes > 0) || (hours > 0)) {
            formatter.with("minutes", minutes + context.getString(R.string.core_time_minute_short));
        } else {
            formatter.with("minutes", "");
        }

        // seconde
        if (seconds > 0) {
            formatter.with("seconds", seconds + context.getString(R.string.core_time_second_short));
        } else {
            formatter.with("seconds", "");
        }

        // Geef het flex-opgemaakte resultaat terug
        return formatter.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static float convertDistanceToImperial(float metres)
    {
        //1 mile = 1609.344 metres
        //1 metre = 0.000621371192 miles
        return metres / 1609.344f;
    }

    /**
     * Two overloads exist, and Java picks one by the argument's static type. For example, 10 km/h
     * gives 6.21 mph.
     */
    public static double convertSpeedToImperial(double kph)
    {
        //1 mile = 1.609344 kilometres
        //1 kph = 0.6213712096 mph
        return kph * 0.6213712096214294;
    }

    public static float convertSpeedToImperial(float kph)
    {
        //1 mile = 1.609344 kilometres
        //1 kph = 0.6213712096 mph
        return kph * 0.6213712f;
    }
}
