/*
 * Builds spoken workout messages as ordered lists of audio clip names and hands them to
 * BackgroundMediaPlayer. Each public event method starts a list with createPlayList and adds clips
 * through the shared AudioCoachLocaleFormatter. Private helpers add heart rate, goal progress,
 * calories and tile-game standings to these lists. The list then goes to play, which drops it when
 * the audio coach setting is off. Settings and run data are read from the BaseApplication. Some
 * helpers also write back to it: appendKcal stores the last calorie step spoken in run data, and
 * the tile-game helper stores announced positions and flags in the HexagonState, so later calls do
 * not repeat the same news.
 */
package nl.jalnedex.core.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.HardloopspelManager;
import nl.jalnedex.core.activity.HexagonState;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.sybelix.common.util.MathUtils;

// Responstabel voor het opstellen en afspelen van de audiocoach van de training.
// Voor het samenstellen van de playlist wordt de AudioCoachLocaleFormatter gebruikt, die de mp3-clips samenstelt op basis
// van de te omroepen waarden.
public class AudioCoach
{
    /**
     * Picks the numbered variant in getName; it is reseeded with the current time in the
     * constructor.
     */
    private Random _random;
    private BaseApplication _app;
    /**
     * Shared by every method that builds a playlist; it turns clip keys and numbers into the
     * entries that play sends to BackgroundMediaPlayer.
     */
    private final AudioCoachLocaleFormatter mAudiocoachFormatter;

    public AudioCoach(BaseApplication app)
    {
        _random = new Random();
        _app = app;

        _random.setSeed(new Date().getTime());

        mAudiocoachFormatter = new AudioCoachLocaleFormatter(_app);
    }

    /**
     * True unless minimal audio coaching is set. It decides whether random motivation clips and
     * closing clips are added in front of the factual parts of a message.
     */
    private boolean includeAanmoedigingen()
    {
        return !_app.getSettings().getIsMinimaleAudioCoaching();
    }

    public void startTraining()
    {
        // getName with max 2 picks start_1 or start_2 at random.
        List<String> playlist = createPlayList(getName("start", 2));
        play(playlist);
    }

    public void hervatTraining()
    {
        // Sent with priority 0, while play(List) uses 1; the meaning of the number belongs to
        // BackgroundMediaPlayer.
        play(createPlayList("pauze_hervat"), 0);
    }

    public void pauzeTraining()
    {
        play(createPlayList("pauze"));
    }

    public void autopauzeTraining()
    {
        play(createPlayList("pauze_autopauze"), 0);
    }

    public void stopTraining()
    {
        // One of afsluiting_1 to afsluiting_3, sent with priority 2.
        play(createPlayList(getName("afsluiting", 3)), 2);
    }

    public void doelGehaald()
    {
        play(createPlayList("doorkomst_doel_gehaald"), 3);
    }

    public void hardloopspelNieuweTegel()
    {
        play(createPlayList("hardloopspel_nieuwe_tegel"), 3);
    }

    /**
     * totaalAfstand arrives in kilometres, which is why it is multiplied by 1000 before the
     * imperial conversion. The closing clip is only included when encouragements are on, so in
     * minimal mode the summary starts directly with samenvatting-1.
     */
    public void stopTijd(float totaalAfstand, float gemiddeldeSnelheid)
    {
        List<String> list;
        if (includeAanmoedigingen())
            list = createPlayList(getName("afsluiting", 3));
        else
            list = createPlayList();

        mAudiocoachFormatter.appendSingle(list, "samenvatting-1");

        if (!_app.getSettings().speedUnitIsMetric())
            totaalAfstand = RunDataFormatter.convertDistanceToImperial(totaalAfstand * 1000);
        // The number and the unit clip get the same converted value, so the spoken unit matches
        // the spoken number.
        mAudiocoachFormatter.appendNumberMetKomma(list, totaalAfstand);
        mAudiocoachFormatter.appendDistanceUnit(list, totaalAfstand);
        mAudiocoachFormatter.appendSingle(list, "samenvatting-2");

        mAudiocoachFormatter.appendSnelheidInJuisteEenheid(list, gemiddeldeSnelheid);
        // force is true here, so the calorie step is spoken even if the same step was already
        // announced during the run.
        if (_app.getSettings().getIsEnabledAudioCoachCalorieen()) appendKcal(list, true);
        play(list);
    }

    /**
     * Announces the next exercise and, once there was a previous interval, a summary of it. Type 1
     * selects the pause wording. Type 99 selects the generic movement clip. For other types,
     * activity setting 2 or 8 selects the bezigheid_fietsen_ or bezigheid_schaatsen_ clip with the
     * type number appended.
     */
    public void startBezigheid(
            int duurInSecondes,
            int intensiteit,
            int type,
            int oefeningNummer,
            int oefeningAantal,
            IntervalBucket bucketVorigeInterval)
    {
        boolean isPauze = (type == 1);

        List<String> playlist = createPlayList();

        // Only in workouts of at least 10 exercises and for types 3 and up. Example: with 12
        // exercises, exercise numbers 9 to 12 leave a difference of 3 or less and get a random one
        // of motivatie_aanmoediging_1 to _3.
        if (includeAanmoedigingen() && oefeningAantal >= 10 && oefeningAantal - oefeningNummer <= 3 && type >= 3)
        {
            mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_aanmoediging", 3));
        }

        // Example: with 12 exercises, 12 / 2f = 6, so exercise 6 gets the halfway clip.
        if (includeAanmoedigingen() && oefeningAantal >= 10 && MathUtils.round(oefeningAantal / 2f) == oefeningNummer)
        {
            mAudiocoachFormatter.appendSingle(playlist, "training_halverwege");
        }

        if (isPauze)
            mAudiocoachFormatter.appendSingle(playlist, "bezigheid_aanhef_pauze");
        else
            mAudiocoachFormatter.appendSingle(playlist, "bezigheid_aanhef");

        mAudiocoachFormatter.appendDuur(playlist, duurInSecondes, false);
        mAudiocoachFormatter.appendSingle(playlist, "intensiteit_" + intensiteit);
        if (type == 99)
        {
            mAudiocoachFormatter.appendSingle(playlist, "bezigheid_bewegen");
        }
        else if (_app.getSettings().getActiviteit() == 2)
        {
            mAudiocoachFormatter.appendSingle(playlist, "bezigheid_fietsen_" + type);
        }
        else if (_app.getSettings().getActiviteit() == 8)
        {
            mAudiocoachFormatter.appendSingle(playlist, "bezigheid_schaatsen_" + type);
        }
        else
        {
            mAudiocoachFormatter.appendSingle(playlist, "bezigheid_" + type);
        }

        // Only when a heart rate is being measured. The announced zone is the one named by the
        // intensity of the new exercise, not the measured one.
        if (_app.getRunData().getHeartBpm() > 0)
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslagzone_intro");
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslagzone_" + intensiteit);
        }

        // The summary describes the interval that just ended, so there is none before the first
        // exercise; bucketVorigeInterval is null then.
        if (bucketVorigeInterval != null && _app.getSettings().getIsEnabledAudioCoachOefeningSamenvatting())
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_interval_snelheid");
            mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, (float) bucketVorigeInterval.speed);
            appendHartslag(playlist, bucketVorigeInterval);
            if (_app.getSettings().getIsEnabledAudioCoachTotalen())
            {
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_tijd-1");
                // getRunningTime is in seconds, as appendVoortgang subtracts it from
                // StreeftijdInSecondes, so this speaks total minutes.
                mAudiocoachFormatter.appendNumber(playlist, MathUtils.round((_app.getRunData().getRunningTime() / 60)));
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_tijd-2");
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_snelheid");
                mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, _app.getRunData().getAverageSpeed());
            }
            appendVoortgang(playlist, bucketVorigeInterval);
            if (_app.getSettings().getIsEnabledAudioCoachCalorieen()) appendKcal(playlist, false);
            appendDoorkomstTegelcoaching(playlist);
        }

        // The same summary sections follow here as in kilometerDoorkomst and minuutDoorkomst:
        // speed, heart rate, optional totals, goal progress, calories and tile coaching.
        play(playlist, 2);
    }


    /**
     * kilometer is a distance in kilometres and is converted to miles when the unit is imperial.
     * bucket must not be null, because appendHartslag reads it directly.
     */
    public void kilometerDoorkomst(float kilometer, float snelheid, IntervalBucket bucket)
    {
        List<String> playlist = createPlayList();

        // The special first-kilometre clip replaces the numbered announcement only at exactly 1
        // and only when the interval setting is 1km or 1mi. With any other interval setting,
        // kilometer 1 is announced with the numbered clips.
        if (kilometer == 1f &&
                ("1km".equals(_app.getSettings().getAudioCoachInterval()) || "1mi".equals(_app.getSettings().getAudioCoachInterval())))
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_eerstekilometer");
        }
        else
        {
            if (includeAanmoedigingen())
            {
                mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_neutraal", 6));
            }

            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_kilometer-1");
            // Example imperial: kilometer 2 is passed as 2000 metres to convertDistanceToImperial,
            // and the number comes out in miles.
            mAudiocoachFormatter.appendNumberMetKomma(playlist, _app.getSettings().speedUnitIsMetric() ? kilometer : RunDataFormatter.convertDistanceToImperial(kilometer * 1000));
            mAudiocoachFormatter.appendSingle(playlist, _app.getSettings().speedUnitIsMetric() ? "doorkomst_kilometer-2" : "doorkomst_mile-2");
        }

        // Only the 1km setting uses the per-kilometre speed intro, in its mile variant when the
        // unit is imperial. Every other interval setting, including 1mi, uses the generic interval
        // speed intro.
        if (_app.getSettings().getAudioCoachInterval().equals("1km"))
            mAudiocoachFormatter.appendSingle(playlist, _app.getSettings().speedUnitIsMetric() ? "doorkomst_snelheid" : "doorkomst_snelheid_mile");
        else
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_interval_snelheid");
        mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, snelheid);
        appendHartslag(playlist, bucket);
        if (_app.getSettings().getIsEnabledAudioCoachTotalen())
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_tijd-1");
            mAudiocoachFormatter.appendNumber(playlist, MathUtils.round((_app.getRunData().getRunningTime() / 60)));
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_tijd-2");
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_snelheid");
            mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, _app.getRunData().getAverageSpeed());
        }
        appendVoortgang(playlist, bucket);
        if (_app.getSettings().getIsEnabledAudioCoachCalorieen()) appendKcal(playlist, false);
        appendDoorkomstTegelcoaching(playlist);
        play(playlist);
    }

    /**
     * Same structure as kilometerDoorkomst, keyed on minutes. The first minute gets its own clip,
     * and in this method the totals report distance rather than time.
     */
    public void minuutDoorkomst(int minuut, float snelheid, IntervalBucket bucket)
    {
        List<String> playlist = createPlayList();

        if (minuut == 1)
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_eersteminuut");
        }
        else
        {
            if (includeAanmoedigingen())
            {
                mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_neutraal", 6));
            }

            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_minuut-1");
            mAudiocoachFormatter.appendNumber(playlist, minuut);
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_minuut-2");
        }

        // Only the 1min setting gets the per-minute speed intro; other settings that reach this
        // method use the interval speed intro.
        if (_app.getSettings().getAudioCoachInterval().equals("1min"))
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_minuut_snelheid-1");
        else
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_interval_snelheid");
        mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, snelheid);
        appendHartslag(playlist, bucket);
        if (_app.getSettings().getIsEnabledAudioCoachTotalen())
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_afstand-1");
            // getDistance() is in meters here (the distance goal subtracts it from
            // AfstandInMeters), so this speaks kilometres, or miles when the unit is imperial.
            float totaalAfstand = _app.getSettings().speedUnitIsMetric() ? _app.getRunData().getDistance() / 1000f : RunDataFormatter.convertDistanceToImperial(_app.getRunData().getDistance());
            mAudiocoachFormatter.appendNumberMetKomma(playlist, totaalAfstand);
            mAudiocoachFormatter.appendDistanceUnit(playlist, totaalAfstand);
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_afstand-2");
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_totaal_snelheid");
            mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, _app.getRunData().getAverageSpeed());
        }
        appendVoortgang(playlist, bucket);
        if (_app.getSettings().getIsEnabledAudioCoachCalorieen()) appendKcal(playlist, false);
        appendDoorkomstTegelcoaching(playlist);
        play(playlist);
    }

    /**
     * Speaks afstand as given with the kilometre clips, without unit conversion. It ends after
     * heart rate, without totals, goal progress, calories or tile coaching.
     */
    public void tussentijdDoorkomst(float afstand, float snelheid, IntervalBucket bucket)
    {
        List<String> playlist = createPlayList();

        if (includeAanmoedigingen())
            mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_neutraal", 6));

        mAudiocoachFormatter.appendSingle(playlist, "doorkomst_kilometer-1");
        mAudiocoachFormatter.appendNumberMetKomma(playlist, afstand);
        mAudiocoachFormatter.appendSingle(playlist, "doorkomst_kilometer-2");
        mAudiocoachFormatter.appendSingle(playlist, "doorkomst_interval_snelheid");
        mAudiocoachFormatter.appendSnelheidInJuisteEenheid(playlist, snelheid);
        appendHartslag(playlist, bucket);
        play(playlist);
    }

    /**
     * bucket is dereferenced without a null check. A zero average adds nothing at all, and the
     * zone part is added only when the settings map the rate to a zone above 0.
     */
    private void appendHartslag(List<String> playlist, IntervalBucket bucket)
    {
        int hartslag = bucket.getGemiddeldeHartslag();
        if (hartslag > 0)
        {
            mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslag");
            mAudiocoachFormatter.appendNumber(playlist, hartslag);

            Integer zone = _app.getSettings().getHartslagzone(hartslag);
            if (zone != null && zone > 0)
            {
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslagzone_intro");
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslagzone_" + zone);
            }
        }
    }

    /**
     * Adds goal progress for the current registration; nothing is added without a registration or
     * goal. The goal code chooses the case, and codes not handled below add nothing.
     */
    private void appendVoortgang(List<String> playlist, IntervalBucket bucket)
    {
        Inschrijving inschrijving = _app.getRunData().getInschrijving();

        if (inschrijving == null || !inschrijving.hasDoel())
        {
            return;
        }

        switch (inschrijving.getDoel())
        {
            case 0:
            case 5:
            {
                // The sign picks the lead or behind wording, and Math.abs makes sure the spoken
                // duration is always positive. A difference of exactly 0 counts as a lead.
                int streefVerschil = inschrijving.getStreefVerschil(_app.getRunData());
                int eindTijd = inschrijving.getStreefEindTijd(_app.getRunData());

                if (streefVerschil >= 0)
                {
                    if (includeAanmoedigingen())
                        mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_doel_beter", 3));
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_voorsprong-1");
                    mAudiocoachFormatter.appendDuur(playlist, Math.abs(streefVerschil), true);
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_voorsprong-2");
                }
                else
                {
                    if (includeAanmoedigingen())
                        mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_doel_slechter", 3));
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_achterstand-1");
                    mAudiocoachFormatter.appendDuur(playlist, Math.abs(streefVerschil), true);
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_achterstand-2");
                }
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_eindtijd");
                mAudiocoachFormatter.appendDuur(playlist, eindTijd, true);
                break;
            }

            // Converted the same way as the total distance in minuutDoorkomst; the remaining
            // metres are handed over raw for imperial.
            case 1:
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_afstand-1");
                // Meters left in kilometres or miles. The value becomes negative after passing the target
                // distance. The unit clip receives the same value as the number.
                float restAfstand = _app.getSettings().speedUnitIsMetric() ? (inschrijving.AfstandInMeters - _app.getRunData().getDistance()) / 1000f : RunDataFormatter.convertDistanceToImperial(inschrijving.AfstandInMeters - _app.getRunData().getDistance());
                mAudiocoachFormatter.appendNumberMetKomma(playlist, restAfstand);
                mAudiocoachFormatter.appendDistanceUnit(playlist, restAfstand);
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_afstand-2");
                break;

            // Remaining minutes to the target time. Example: 1800 target seconds minus 1230
            // running seconds is 570, or 9.5 minutes before MathUtils.round. The number goes
            // negative once the target time is passed.
            case 2:
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_tijd-1");
                mAudiocoachFormatter.appendNumber(playlist, MathUtils.round(((float) (inschrijving.StreeftijdInSecondes - _app.getRunData().getRunningTime()) / 60)));
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_tijd-2");
                break;

            // verschil is target minus current average speed. Example: target 10 and average 9.8
            // gives 0.2, which is positive and is spoken as 0.2 slower; an average of 10.05 falls
            // inside the 0.1 band and is spoken as equal.
            case 3:
                float doelSnelheid = inschrijving.DoelSnelheid;
                float huidigeSnelheid = _app.getRunData().getAverageSpeed();

                float verschil = doelSnelheid - huidigeSnelheid;

                // Wijkt de huidige snelheid minder dan 0.1 af van de doelsnelheid?
                if (Math.abs(verschil) < 0.1)
                {
                    if (includeAanmoedigingen())
                        mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_doel_beter", 3));
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_gelijk");
                }
                else if (verschil > 0)
                {
                    if (includeAanmoedigingen())
                        mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_doel_slechter", 3));
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_langzamer-1");
                    mAudiocoachFormatter.appendNumberMetKomma(playlist, Math.abs(verschil));
                    mAudiocoachFormatter.appendSingle(playlist, _app.getSettings().speedUnitIsMetric() ? "snelheid_uitroep" : "snelheid_uitroep_miles");
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_langzamer-2");
                }
                else if (verschil < 0)
                {
                    if (includeAanmoedigingen())
                        mAudiocoachFormatter.appendSingle(playlist, getName("motivatie_doel_beter", 3));
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_sneller-1");
                    mAudiocoachFormatter.appendNumberMetKomma(playlist, Math.abs(verschil));
                    mAudiocoachFormatter.appendSingle(playlist, _app.getSettings().speedUnitIsMetric() ? "snelheid_uitroep" : "snelheid_uitroep_miles");
                    mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_sneller-2");
                }
                break;

            // Remaining kilocalories. The spoken number becomes negative once DoelKcal has been
            // exceeded.
            case 4:
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_kcal-1");
                mAudiocoachFormatter.appendNumber(playlist, inschrijving.DoelKcal - _app.getRunData().getKcal());
                mAudiocoachFormatter.appendSingle(playlist, "doorkomst_doel_kcal-2");
                break;

            // Compares the zone of the bucket's average heart rate with the target zone. When the
            // settings return no zone, or bucket is null, nothing is added.
            case 6:
                if (bucket != null)
                {
                    int doelHartslagZone = inschrijving.DoelHartslagZone;
                    Integer gemiddeldeHartslagZone = _app.getSettings().getHartslagzone(bucket.getGemiddeldeHartslag());

                    if (gemiddeldeHartslagZone != null && gemiddeldeHartslagZone > doelHartslagZone)
                    {
                        mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslag_tehoog");
                    }
                    else if (gemiddeldeHartslagZone != null && gemiddeldeHartslagZone == doelHartslagZone)
                    {
                        mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslag_gelijk");
                    }
                    else if (gemiddeldeHartslagZone != null && gemiddeldeHartslagZone < doelHartslagZone)
                    {
                        mAudiocoachFormatter.appendSingle(playlist, "doorkomst_hartslag_telaag");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only adds tile coaching while the tile game is enabled and a current hexagon state exists.
     */
    private void appendDoorkomstTegelcoaching(List<String> playlist)
    {
        HardloopspelManager hardloopspelManager = _app.getHardloopspelManager();
        HexagonState hexState = hardloopspelManager.getCurrentHexagonState();

        if (hardloopspelManager.isEnabled() && hexState != null)
        {
            Log.i("Audiocoach", "Tegelcoaching");
            appendHardloopspelTegelcoaching(playlist,hexState);
        }
    }

    /**
     * A lower position number is a better standing, so huidigePositie < beginPositie means the
     * runner has moved up since the start. A gain is announced once per new position, because
     * laatstePositieAudiocoaching holds the last one spoken. Otherwise, anyone not in position 1
     * hears the distance still needed to reach the position above.
     */
    private void appendHardloopspelTegelcoaching(List<String> playlist, HexagonState hexagonState)
    {
        int beginPositie=hexagonState.getPositie(hexagonState.getMijnKmBeginstand());
        int huidigePositie=hexagonState.getPositie(hexagonState.getMijnKm());

        if (huidigePositie<beginPositie && huidigePositie!=hexagonState.laatstePositieAudiocoaching)
        {
            Log.i("Audiocoach", "hardloopspel "+beginPositie+" -> "+huidigePositie);
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_tegel_positie-1");
            // Example: from position 7 to 4 this speaks 3 places gained and then position 4.
            mAudiocoachFormatter.appendNumber(playlist, beginPositie - huidigePositie);
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_tegel_positie-2");
            mAudiocoachFormatter.appendNumber(playlist, huidigePositie);
            hexagonState.laatstePositieAudiocoaching = huidigePositie;
        }
        else if (huidigePositie>1)
        {
            Log.i("Audiocoach", "hardloopspel "+beginPositie+" -> "+huidigePositie);
            Log.i("Audiocoach", "hardloopspel afstand "+ (hexagonState.getAfstandVoorPositie(huidigePositie-1)-hexagonState.getMijnKm()));
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_tegel_tussenstand-1");
            // Distance to the next position up: the distance recorded for huidigePositie - 1 minus
            // the runner's own getMijnKm value. The same value is used for the number and the unit
            // clip.
            mAudiocoachFormatter.appendNumberMetKomma(playlist, (float)(hexagonState.getAfstandVoorPositie(huidigePositie-1)-hexagonState.getMijnKm()));
            mAudiocoachFormatter.appendDistanceUnit(playlist, (float)(hexagonState.getAfstandVoorPositie(huidigePositie-1)-hexagonState.getMijnKm()));
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_tegel_tussenstand-2");
            mAudiocoachFormatter.appendNumber(playlist, huidigePositie-1);
        }

        // Each title clip below is spoken at most once per HexagonState, because its flag is set
        // before the clip is added. When getIsMan is null, neither the king nor the queen clip is
        // ever added.
        if (huidigePositie<beginPositie && hexagonState.isTegelkoning(huidigePositie) && _app.getSettings().getIsMan()!=null && _app.getSettings().getIsMan() && !hexagonState.audiocoachingTegelkoning)
        {
            hexagonState.audiocoachingTegelkoning = true;
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_virtueel_tegelkoning");
        }

        if (huidigePositie<beginPositie && hexagonState.isTegelkoningin(huidigePositie) && _app.getSettings().getIsMan()!=null && !_app.getSettings().getIsMan()  && !hexagonState.audiocoachingTegelkoningin)
        {
            hexagonState.audiocoachingTegelkoningin = true;
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_virtueel_tegelkoningin");
        }

        // Unlike the two clips above, this one depends on the plus account setting instead of
        // getIsMan.
        if (huidigePositie<beginPositie && hexagonState.isPluskoning(huidigePositie) && _app.getSettings().getHasPlusAccountSetting() && !hexagonState.audiocoachingPluskoning)
        {
            hexagonState.audiocoachingPluskoning = true;
            mAudiocoachFormatter.appendSingle(playlist, "hardloopspel_virtueel_pluskoning");
        }
    }

    /**
     * Rounds the current kcal down to the largest listed step strictly below it, since each step
     * has its own calorie clip. Example: 100 kcal passes 35 to 95 and stops at 105, so it
     * announces 95. Anything at or below 35 gives 0 and nothing is spoken. Without force, a step
     * is announced only when it is higher than the last one stored in run data.
     */
    private void appendKcal(List<String> playlist, boolean force)
    {
        final int[] fragmenten = {
                35, 39, 40, 50, 60, 75, 85, 95, 105, 115, 120, 125, 130, 135, 140, 160,
                175, 195, 200, 204, 220, 230, 260, 265, 330, 350, 360, 450, 550, 630, 900};

        int kcal = _app.getRunData().getKcal();

        int kcalOmroepen = 0;
        for (int v : fragmenten)
        {
            if (v >= kcal) break;
            kcalOmroepen = v;
        }

        if (kcalOmroepen > 0 && (kcalOmroepen > _app.getRunData().previousKcalAudioCoach || force))
        {
            mAudiocoachFormatter.appendSingle(playlist, "calorieen_intro");
            mAudiocoachFormatter.appendSingle(playlist, "calorieen_" + kcalOmroepen);
            mAudiocoachFormatter.appendSingle(playlist, "calorieen_outro");
            // Stored even when the audio coach is disabled, because play only checks that setting
            // afterwards.
            _app.getRunData().previousKcalAudioCoach = kcalOmroepen;
        }
    }

    public void liveAanmoedigingOntvangen()
    {
        List<String> playlist = createPlayList("live_aanmoediging_ontvangen");
        play(playlist);
    }

    public void liveAanmoedigingLikeOntvangen()
    {
        List<String> playlist = createPlayList("live_aanmoediging_like");
        play(playlist);
    }
    public void liveAanmoedigingBerichtOntvangen()
    {
        List<String> playlist = createPlayList("live_aanmoediging_bericht");
        play(playlist);
    }
    
    /**
     * The received clip comes first, followed by the clip keyed by the encouragement id.
     */
    public void liveAanmoedigingOntvangen(int aanmoedigingId)
    {
        List<String> playlist = createPlayList("live_aanmoediging_ontvangen");
        mAudiocoachFormatter.appendSingle(playlist, "live_aanmoediging_" + aanmoedigingId);
        play(playlist);
    }

    /**
     * Waypoint clips are added as direct file paths and skip the formatter, so they are used
     * without the formatter's handling of clip keys.
     */
    public void waypoint(String audioFragmentKey)
    {
        List<String> playlist = createPlayList();
        appendWaypoint(playlist, audioFragmentKey);
        play(playlist, 2);
    }

    /**
     * Appends a random suffix from 1 to max inclusive. Example: max 3 gives _1, _2 or _3.
     */
    private String getName(String baseName, int max)
    {
        return baseName + "_" + String.valueOf(_random.nextInt(max) + 1);
    }

    /**
     * With no arguments this returns an empty list for the caller to fill.
     */
    private List<String> createPlayList(String... sounds)
    {
        List<String> list = new ArrayList<String>();
        mAudiocoachFormatter.appendMultiple(list, sounds);
        return list;
    }

    /**
     * Starts playback directly with priority 1 and does not go through play, so the
     * enableAudioCoach setting is not consulted here.
     */
    public void introductie(String actor)
    {
        String[] playlist = {("audiocoaching/" + actor + "/welkom.mp3")};
        BackgroundMediaPlayer.playInBackground(_app, _app.getApplicationContext(), playlist, 1);
    }

    private void appendWaypoint(List<String> playlist, String sound)
    {
        playlist.add("audiocoaching/waypoints/" + sound + ".mp3");
    }

    public void resetState()
    {
        BackgroundMediaPlayer.resetState();
    }

    private void play(List<String> playlist)
    {
        play(playlist, 1);
    }

    /**
     * All playlist building, and its side effects on run data and hexagon state, has already
     * happened before this check. A disabled coach only suppresses the sound.
     */
    private void play(List<String> playlist, int priority)
    {
        if (!_app.getSettings().enableAudioCoach()) return;

        String[] strings = new String[playlist.size()];
        playlist.toArray(strings);
        BackgroundMediaPlayer.playInBackground(_app, _app.getApplicationContext(), strings, priority);
    }
}
