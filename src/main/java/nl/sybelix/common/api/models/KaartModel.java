/*
 * Lists events, each with an ID, name, date text and waypoint flag, and orders them by date:
 * entries without a date come first, then the rest by year, month and day parsed from the text.
 */
package nl.sybelix.common.api.models;

import java.util.List;

public class KaartModel {

    public List<WedstrijdInfo> Wedstrijden;

    public class WedstrijdInfo implements Comparable<WedstrijdInfo> {

        public int Id;
        public String Naam;
        public String Datum;
        public boolean HeeftWaypoints;

        @Override
        public int compareTo(WedstrijdInfo that) {
            // "-" means no date; undated entries sort first
            if (this.Datum.equals("-")) {
                return that.Datum.equals("-") ? 0 : -1;
            } else if (that.Datum.equals("-")) {
                return 1;
            }

            // Datum is formatted as day-month-year
            String[] dateThis = this.Datum.split("-");
            // Splitting on a dash gives day, month and year; a part that is not numeric throws
            // NumberFormatException, and fewer than three parts throw
            // ArrayIndexOutOfBoundsException.
            int dayThis = Integer.parseInt(dateThis[0]);
            int monthThis = Integer.parseInt(dateThis[1]);
            int yearThis = Integer.parseInt(dateThis[2]);

            String[] dateThat = that.Datum.split("-");
            int dayThat = Integer.parseInt(dateThat[0]);
            int monthThat = Integer.parseInt(dateThat[1]);
            int yearThat = Integer.parseInt(dateThat[2]);

            // Year decides first, then month, then day; with equal year and month, day 4 compared
            // with day 12 returns -1.
            return yearThis > yearThat
                    ? 1
                    : yearThis < yearThat
                    ? -1
                    : monthThis > monthThat
                    ? 1
                    : monthThis < monthThat
                    ? -1
                    : dayThis > dayThat
                    ? 1
                    : dayThis < dayThat
                    ? -1
                    : 0;
        }
    }
}
