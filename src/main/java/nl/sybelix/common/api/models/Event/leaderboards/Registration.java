/*
 * Describes one race registration and gives it one of ten fixed colors. getStyleNumber derives a
 * number from the bib tag, else the chip code, else a random value, and caches it; getStyleColor
 * looks that number up in the color table and falls back to entry 3 when it is missing.
 */
package nl.sybelix.common.api.models.Event.leaderboards;

import android.graphics.Color;

import java.util.Date;
import java.util.LinkedHashMap;

public class Registration {

    /**
     * Keys run from 0 to 9, and its size of 10 is the modulus used below.
     */
    private static final LinkedHashMap<Integer, Integer> colorHashMap;

    static {
        colorHashMap = new LinkedHashMap<>();
        // some nice material colors for letters
        colorHashMap.put(0, Color.rgb(121, 84, 70));
        colorHashMap.put(1, Color.rgb(15, 147, 245));
        colorHashMap.put(2, Color.rgb(0, 150, 135));
        colorHashMap.put(3, Color.rgb(61, 77, 183));
        colorHashMap.put(4, Color.rgb(70, 175, 74));
        colorHashMap.put(5, Color.rgb(156, 26, 177));
        colorHashMap.put(6, Color.rgb(255, 152, 0));
        colorHashMap.put(7, Color.rgb(235, 20, 96));
        colorHashMap.put(8, Color.rgb(0, 187, 213));
        colorHashMap.put(9, Color.rgb(246, 64, 43));
    }

    public int RaceId;
    public String ExternalId;
    public String DisplayName;
    public Date StartTime;
    public Double OfficialFinishTimeInS;
    public Double UnofficialFinishTimeInS;

    public String Chipcode;
    public String Bibtag;

    public String Initials;
    public String Description;
    public Integer Age;
    public String CountryCode;
    public Boolean IsMale;

    private int _styleNumber;

    public int getStyleNumber() {
        // Zero also means not yet computed, so a hash that gives 0 is worked out again on each
        // call and yields 0 again.
        if (_styleNumber == 0) {
            // hashCode can be negative, so the remainder is taken as absolute to stay in 0 to 9.
            if (this.Bibtag != null)
                _styleNumber = Math.abs(this.Bibtag.hashCode() % colorHashMap.size());
            else if (this.Chipcode != null) {
                _styleNumber = Math.abs(this.Chipcode.hashCode() % colorHashMap.size());
            } else {
                // Gives 100 to 109, none of which is a key in the table, so the color falls back
                // to entry 3; being non-zero, the value is cached.
                _styleNumber = (int) (Math.random() * 8901) % colorHashMap.size() + 100;
            }
        }
        return this._styleNumber;
    }

    public int getStyleColor() {
        return colorHashMap.containsKey(this.getStyleNumber())
                ? colorHashMap.get(this.getStyleNumber())
                : colorHashMap.get(3);
    }
}
