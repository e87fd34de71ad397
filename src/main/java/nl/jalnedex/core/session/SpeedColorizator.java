/*
 * Maps a speed onto a red-yellow-green scale: red at or below the lower bound, green at or above
 * the upper bound, with yellow at exactly the average.
 */
package nl.jalnedex.core.session;

import android.graphics.Color;

public class SpeedColorizator
{
    public static int colorFromSpeed(double speed, double speedUpperBound, double speedLowerBound, double speedAverage)
    {
        int color;

        if (speed >= speedUpperBound)
        {
            // Bovengrens
            color = Color.rgb(0, 255, 0);
        } else if (speed <= speedLowerBound)
        {
            // Ondergrens
            color = Color.rgb(255, 0, 0);
        } else if (speed > speedAverage)
        {
            // Boven gemiddelde
            double verhouding = 1 - ((speed - speedAverage) / (speedUpperBound - speedAverage));
            // With bounds 8 and 12, average 10 and speed 11, the ratio is 0.5 and red is
            // floor(127.5) = 127, giving a yellow-green.
            int redValue = (int) Math.floor(255d * verhouding);

            color = Color.rgb(redValue, 255, 0);
        } else if (speed < speedAverage)
        {
            // Middenmoot
            double verhouding = 1 - ((speedAverage - speed) / (speedAverage - speedLowerBound));
            // Mirrors the branch above: speed 9 with the same bounds gives green 127, an orange.
            int greenValue = (int) Math.floor(255d * verhouding);

            color = Color.rgb(255, greenValue, 0);
        } else
        {
            // Precies gemiddelde
            color = Color.rgb(255, 255, 0);
        }

        return color;
    }
}
