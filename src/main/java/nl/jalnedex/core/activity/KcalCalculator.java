/*
 * Estimates calories burned during an activity with one of three formulas, picked by which inputs
 * are known: average heart rate first, then body fat, otherwise a BMR from weight, length and age.
 * The two BMR routes spread a daily rate over the duration and scale it by a MET factor looked up
 * from the sport number and speed. Missing or zero inputs fall back to age 40, 80 kg, 170 cm and
 * male.
 */
package nl.jalnedex.core.activity;

public class KcalCalculator {
    private static final int DefaultAge = 40;
    private static final int DefaultWeight = 80;
    private static final int DefaultLength = 170;
    private static final boolean DefaultIsMale = true;

    //Berekent het aantal Cal
    public static int CalculateKcal(final int sport, final double averageSpeed, final int durationInS, final Integer averageHr, final Boolean isMale, final Integer ageInYears,
                                    final Integer weightInKg, final Float bodyFat, final Integer lengthInCm) {
        int finalResult;

        //Een waarde van 0 geldt als niet ingevuld
        Integer fhr = averageHr == null ? null : averageHr == 0 ? null : averageHr;
        Integer fage = ageInYears == null ? null : ageInYears == 0 ? null : ageInYears;
        Integer fweight = weightInKg == null ? null : weightInKg == 0 ? null : weightInKg;
        Float fbf = bodyFat == null ? null : bodyFat == 0 ? null : bodyFat;
        Integer flength = lengthInCm == null ? null : lengthInCm == 0 ? null : lengthInCm;

        // Heart rate wins over body fat when both are given; averageHr is non-null and non-zero
        // here.
        if (fhr != null) {
            finalResult = CalculateBasedOnHeartRate(IsNull(isMale, DefaultIsMale), IsNull(fage, DefaultAge), IsNull(fweight, DefaultWeight), averageHr, durationInS);
        } else if (fbf != null) {
            finalResult = CalculateBasedOnBodyFat(IsNull(fweight, DefaultWeight), fbf, sport, averageSpeed, durationInS);
        } else {
            finalResult = CalculateGeneric(IsNull(isMale, DefaultIsMale), IsNull(fweight, DefaultWeight), IsNull(flength, DefaultLength), IsNull(fage, DefaultAge), sport, averageSpeed, durationInS);
        }

        // Negative results are raised to 0.
        return Math.max(finalResult, 0);
    }

    //Berekent het aantal calorien op basis van de gemiddelde hartslag
    public static int CalculateBasedOnHeartRate(boolean isMale, int age, int weight, int averageHeartRate, int durationInS) {
        // Rates below 80 are raised to 80. kcal holds minutes here, so 1800 s gives 30. A male of
        // 40 years and 80 kg at 150 bpm gives 63.51 / 4.184 = 15.18 per minute, times 30 = 455.
        int fhr = Math.max(averageHeartRate, 80);
        double kcal = (double) durationInS/60;
        double energy = 0;
        if(isMale) {
            energy = (((-55.0969 + 0.6309*fhr + 0.1988*weight + 0.2017*age) / 4.184) * kcal);
        } else {
            energy = (((-20.4022 + 0.4472*fhr - 0.1263*weight + 0.074*age) / 4.184) * kcal);
        }

        return (int)Math.round(Math.max(energy, 0));
    }

    /*
        BMR berekend uit de vetvrije massa (lean body mass) in plaats van het gewicht.
     */
    public static int CalculateBasedOnBodyFat(int weight, double bodyFat, int sport, double avgSpeed, int durationInS) {
        // 80 kg at 20% fat gives 64 kg lean mass and 370 + 21.6 * 64 = 1752.4 kcal per day.
        double leanBodyMass = weight - weight * (bodyFat / 100);
        double cals = 370 + 21.6 * leanBodyMass; //kcal per day

        double met = LookupMetFactor(sport, avgSpeed);

        return BmrAndMetToKcal(cals, met, durationInS);
    }

    /*
        Voor mannen:
        BMR = 88.362 + 13.397 x gewicht (kg) + 4.799 x lengte (cm) - 5.677 x leeftijd (jaren)

        Voor vrouwen:
        BMR = 447.593 + 9.247 x gewicht (kg) + 3.098 x lengte (cm) - 4.330 x leeftijd (jaren)

        Harris & Benedict Equations
     */
    public static int CalculateGeneric(boolean isMale, int weight, int length, int age, int sport, double avgSpeed, int durationInS) {
        double cals;

        if (isMale)
            cals = 88.362 + 13.397 * weight + 4.799 * length - 5.677 * age;
        else
            cals = 447.593 + 9.247 * weight + 3.098 * length - 4.33 * age;

        double met = LookupMetFactor(sport, avgSpeed);

        return BmrAndMetToKcal(cals, met, durationInS);
    }

    /**
     * Spreads the daily rate over the duration and scales it by MET. 1752.4 for 3600 s is 1752.4 /
     * 24 = 73.0, and times MET 8 that gives 584.
     */
    private static int BmrAndMetToKcal(double cals, double metFactor, int durationInS) {
        //24 uur = 86400 s
        double result = metFactor * (cals / 86400 * (double)durationInS);

        return (int)Math.round(result);
    }

    /**
     * Unlisted sport numbers keep 1.0, and the result never drops below 1.
     */
    private static double LookupMetFactor(int sport, double speed) {
        double result = 1.0;

        switch (sport) {
            case 1: {
                // The speed itself serves as the MET value.
                result = speed;
                break;
            }
            case 2: {
                // Speed between 16 and 35 adds up to 19 / 2.25, about 8.4, and each 1.9 above 35
                // adds one more. Speed 25 gives 6 + 9 / 2.25 = 10.
                double fractie1 = Math.min(Math.max(0, speed - 16), 19.0) / 2.25; //min 16, max 35
                double fractie2 = Math.max(0, speed - 35.0) / 1.9; //boven 35
                result = 6 + fractie1 + fractie2;
                break;
            }
            case 3:
            case 4: {
                result = 1.0;
                break;
            }
            case 5: {
                //MET = speed - 1.0
                result = speed - 1.0;
                break;
            }
            case 10: {
                //vaste waarde van 6 MET
                result = 6;
                break;
            }
            case 6:
            case 8: {
                //MET = 3 + (speed / 5), maximaal 9
                double result2 = 3 + speed / 5.0;
                result = Math.min(9, result2);
                break;
            }
            case 7: {
                //MET = 5 + ((speed - 5) / 5), maximaal 8
                double result2 = 5 + (speed - 5) / 5.0;
                result = Math.min(8, result2);
                break;
            }
        }
        //niks onder een waarde van 1
        return Math.max(1.0, result);
    }

    /**
     * Each overload returns the fallback for null and otherwise the unboxed value.
     */
    private static int IsNull(Integer value, int val) {
        return value == null ? val : value.intValue();
    }

    private static double IsNull(Double value, double val) {
        return value == null ? val : value.doubleValue();
    }

    private static boolean IsNull(Boolean value, boolean val) {
        return value == null ? val : value.booleanValue();
    }
}
