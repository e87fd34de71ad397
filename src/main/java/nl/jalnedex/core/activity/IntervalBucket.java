/*
 * Collects the figures for one row, which is either a time or distance interval or a named
 * exercise with a start and end time. Heart-rate and altitude samples are summed and counted, so
 * their averages can be read at any moment. The other public fields are written directly by
 * whoever fills the row.
 */
package nl.jalnedex.core.activity;

public class IntervalBucket {
        public double altitude;
        public double latitude;
        public double longitude;

        //Totale hartslag en hoogte samples
        private int totaleHartslagSum;
        private int totaleHartslagCount;
        private int totaleHoogteSum;
        private int totaleHoogteCount;

        //Required values!
        public int timeInBucket;
        public long startTime;
        public long endTime;

        /**
         * startDistance is where the row began; distanceInBucket is the distance covered since
         * then.
         */
        public long distanceInBucket, startDistance;

        public double speed = 0.0;
        public boolean active = false;
        public boolean voltooid = false;

        //Een tussentijd ?
        public boolean isTussentijd = false;

        //Interval Display Value in meters of in seconds (zie intervalCalculator.TYPE_TIME, of TYPE_DISTANCE)
        public long intervalDisplayValue;

        //Oefeningen data
        public String oefeningName;

        /**
         * The int time goes into startTime and endTime stays 0.
         */
        public IntervalBucket(int time, int startDistance, double speed, long intervalDisplayValue)
        {
                this.startTime = time;
                this.startDistance = startDistance;
                this.speed = speed;
                this.intervalDisplayValue = intervalDisplayValue;
        }

        public IntervalBucket(String lblOef, long startTime, long endTime)
        {
                this.oefeningName = lblOef;
                this.startTime = startTime;
                this.endTime = endTime;
        }

        public int getGemiddeldeHartslag()
        {
                // Integer division truncates, so samples 120 and 125 give 245 / 2 = 122. With no
                // samples it returns 0 instead of dividing by zero.
                return totaleHartslagCount > 0 ? totaleHartslagSum / totaleHartslagCount : 0;
        }

        public int getGemiddeldeHoogte()
        {
                return totaleHoogteCount > 0 ? totaleHoogteSum / totaleHoogteCount : 0;
        }

        /**
         * Every altitude sample is counted, including zero or negative ones, unlike heart rate.
         */
        public void addHoogteSample(int hoogteSample)
        {
                totaleHoogteCount++;
                totaleHoogteSum += hoogteSample;
        }

        public void addHartslagSample(int hartslagSample)
        {
                // Readings of 10 or lower are neither counted nor summed, so they don't pull the
                // average down.
                if (hartslagSample > 10)
                {
                        totaleHartslagCount++;
                        totaleHartslagSum += hartslagSample;
                }
        }
}
