/*
 * Turns numbers, speeds, distances and durations into spoken phrases by adding one recorded clip
 * per word to a playlist the caller supplies. Every clip passes through appendSingle, which puts
 * the actor folder from settings in front of it. The speed and duration methods build on
 * appendNumber and appendMinuten, and appendNumber calls itself for values above one hundred.
 * Locale and unit settings are read on each call, so a change applies to the next phrase.
 */
package nl.jalnedex.core.audio;

import android.util.Log;

import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.sybelix.common.util.MathUtils;

public class AudioCoachLocaleFormatter
{
	private final BaseApplication mApp;
	
	public AudioCoachLocaleFormatter(BaseApplication app)
	{
		this.mApp = app;
	}
	
	private String getActor()
	{
		return mApp.getSettings().getAudioCoachActor();
	}
	
	private boolean isMetric()
	{
		return mApp.getSettings().speedUnitIsMetric();
	}

	/**
	 * In pace mode the speed becomes whole seconds per unit, spoken as a duration with the seconds
	 * always said. Otherwise the speed is spoken with one decimal, converted first when the unit
	 * is not metric.
	 */
	public void appendSnelheidInJuisteEenheid(List<String> playlist, float snelheid)
	{
		boolean isMetric = mApp.getSettings().speedUnitIsMetric();
		
		if (mApp.getSettings().showSnelheidInPace())
		{
			int pace = MathUtils.round(RunData.calculatePaceFromSpeed(snelheid));
			appendDuur(playlist, pace, true);
			
			appendSingle(playlist, isMetric ? "snelheid_tempo" : "snelheid_tempo_mile");
		}
		else 
		{
			if (!isMetric)
					snelheid = RunDataFormatter.convertSpeedToImperial(snelheid);

			appendNumberMetKomma(playlist, snelheid);

			appendSingle(playlist, isMetric ? "snelheid_uitroep" : "snelheid_uitroep_miles");
		}
	}
	
	/**
	 * Dutch, or a config_event_id of 0, always takes the singular clip; otherwise the plural is
	 * used unless afstand is exactly 1.
	 */
	public void appendDistanceUnit(List<String> playlist, float afstand)
	{
		if (mApp.getSettings().getLocale().toString().equals("nl") || mApp.getResources().getInteger(R.integer.config_event_id)==0)
			appendSingle(playlist, isMetric() ? "afstand_km" : "afstand_mile");
		else
		{
			if (afstand==1d)
				appendSingle(playlist, isMetric() ? "afstand_km" : "afstand_mile");
			else
				appendSingle(playlist, isMetric() ? "afstand_kms" : "afstand_miles");
		}
	}

	public void appendNumberMetKomma(List<String> playlist, float aantal)
	{
		Log.i("AppendNumber", ""+aantal);
		int heel = (int) Math.floor(aantal);
		// Rounding to one decimal happens before the fraction is taken. So 12.96 gives heel 12,
		// met1decimaal 13.0 and decimaal 10, and the last branch speaks 13. For 12.34, decimaal is
		// 3 and it is spoken as 12, comma, 3.
		float met1decimaal = (MathUtils.round(aantal * 10)/10f);
		int decimaal = MathUtils.round((met1decimaal - heel)*10);
		
		if (decimaal == 0)
			appendNumber(playlist, heel);
		else if (decimaal >= 1 && decimaal <= 9)
		{
			appendNumber(playlist, heel);
			appendSingle(playlist, "getal_komma");
			appendNumber(playlist, decimaal);
		}
		else
		{
			appendNumber(playlist, heel + 1);
		}
	}

	public void appendNumber(List<String> playlist, int aantal)
	{
		if (aantal < 0)
			return;
		
		//100 tot 200
		if (aantal > 100 && aantal < 200)
		{
			// Only English speaks "one hundred", so 145 becomes getal_1, getal_100 and then 45 by
			// recursion.
			if (mApp.getSettings().getLocale().getLanguage().equals("en"))
				appendSingle(playlist, "getal_1");
				
			appendSingle(playlist, "getal_100");
			appendNumber(playlist, aantal - 100);
		}
		else if (aantal >=  200 && aantal < 2000)
		{
			// The hundreds digit is spoken alone: 350 gives getal_3, getal_100 and getal_50, and
			// 1500 gives getal_15 and getal_100.
			int hondertal = (int) Math.floor(aantal / 100f);
			int rest = aantal % 100;
			
			appendSingle(playlist, "getal_" + hondertal);
			appendSingle(playlist, "getal_100");
			if (rest > 0)
				appendNumber(playlist, rest);
		}
		// 0 tot en met 20
		else if (aantal <= 20)
			appendSingle(playlist, "getal_" + aantal);
		// Alles wat heel is
		else if (aantal % 10 == 0 && aantal <= 100)
		{
			appendSingle(playlist, "getal_" + aantal);
		}
		// 21 tot 99
		else if (aantal < 100)
		{
			// The number 47 splits into 40 and 7. English speaks getal_40 then getal_7; other
			// languages speak getal_7_en then getal_40.
			int tiental = ((int) Math.floor(aantal / 10f))*10;
			int rest = aantal % 10;
			
			if (mApp.getSettings().getLocale().getLanguage().equals("en"))
			{
				appendSingle(playlist, "getal_" + tiental);
				appendSingle(playlist, "getal_" + rest);
			}
			else
			{
				appendSingle(playlist, "getal_" + rest + "_en");
				appendSingle(playlist, "getal_" + tiental);
			}
		}
		else
			appendSingle(playlist, "getal");
	}

	/**
	 * Only 60 and 90 seconds have their own clips. From a minute up, the leftover seconds follow
	 * an "en" clip when they are non-zero or the flag is set, so 120 seconds with the flag also
	 * says zero seconds.
	 */
	public void appendDuur(List<String> playlist, int aantalSeconden, boolean showWrittenOutSeconds)
	{
		// heel speciale speciale gevallen
		if (aantalSeconden == 60)
			appendSingle(playlist, "tijd_minuten_1");
		else if (aantalSeconden == 90)
			appendSingle(playlist, "tijd_minuten_1.5");
		else if (aantalSeconden < 60)
		{
			appendNumber(playlist, aantalSeconden);
			appendSingle(playlist, "tijd_seconden");
		}
		else
		{
			appendMinuten(playlist, aantalSeconden);

			// Soms willen wij ook de seconden zeggen
			if (showWrittenOutSeconds || aantalSeconden % 60 != 0)
			{
				appendSingle(playlist, "en");
				appendNumber(playlist, aantalSeconden % 60);
				appendSingle(playlist, "tijd_seconden");
			}
		}
	}

	/**
	 * Above 60 minutes, whole hours are spoken first: 3900 seconds gives 1, tijd_uur, then 5
	 * minutes.
	 */
	private void appendMinuten(List<String> playlist, int aantalSeconden)
	{
		int aantalMinuten = aantalSeconden / 60;

		if (aantalMinuten > 60)
		{
			// Eerst een paar uur eraf halen!
			int aantalUur = aantalSeconden / (60 * 60);
			appendNumber(playlist, aantalUur);
			appendSingle(playlist, aantalUur == 1 ? "tijd_uur" : "tijd_uren");
			aantalMinuten = (aantalSeconden % (60 * 60)) / 60;
		}

		if (aantalMinuten == 30 || aantalMinuten == 45 || aantalMinuten == 60)
			appendSingle(playlist, "tijd_minuten_" + aantalMinuten);
		else
		{
			appendNumber(playlist, aantalMinuten);
			appendSingle(playlist, "tijd_minuten");
		}
	}

	/**
	 * This builds the audiocoaching/actor/sound.mp3 form that Mp3Combiner.combine opens through
	 * the asset manager.
	 */
	public void appendSingle(List<String> playlist, String sound)
	{
		// Add sound to list
		playlist.add("audiocoaching/" + getActor() + "/" + sound + ".mp3");
	}

	public void appendMultiple(List<String> playlist, String... sounds)
	{
		// Add each sound to playlist
		for (String soundFile : sounds)
		{
			appendSingle(playlist, soundFile);
		}
	}
}
