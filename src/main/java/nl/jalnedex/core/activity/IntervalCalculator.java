/*
 * Splits a running activity into rows of fixed time or distance, keeps a parallel table of
 * scheduled exercises, and records manual split times. Each data point enters through
 * updateIntervals, which advances three independent State baselines and writes running figures
 * into the last row of the lists held by DataPointSafe. When a Handler is set, every list change
 * is posted to it as a message, and the public do-methods apply the change on the receiving side.
 * Without a Handler the change is applied at once. The waitUntilNewRowIsAppended flag keeps
 * running updates out of the wrong row while an append is pending.
 */
package nl.jalnedex.core.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import nl.jalnedex.core.BaseApplication;

public class IntervalCalculator {

    /**
     * Values for Message.what. The add messages carry the new IntervalBucket in obj; the others
     * carry nothing.
     */
    public static final int MSG_CLEAR_LIST = 1;
    public static final int MSG_CLEAR_OEFEINGEN_LIST = 2;
    public static final int MSG_ADD_INTERVAL = 3;
    public static final int MSG_ADD_OEFENING = 4;
    public static final int MSG_ADD_TUSSENTIJD = 8;
    public static final int MSG_REFRESH_LIST = 5;
    public static final int MSG_REFRESH_STATE = 6;
    public static final int MSG_SCROLL_BOTTOM = 7;

    /**
     * Decides whether intervalValue is read as seconds or as meters; with the defaults below, each
     * row covers 1000 meters.
     */
    public static final int TYPE_TIME = 0;
    public static final int TYPE_DISTANCE = 1;

    private int intervalType = TYPE_DISTANCE;
    private float intervalValue = 1000;
    /**
     * True from the moment an add is requested until doAddInterval or doAddTussentijd runs. While
     * it is true, updatePrevious writes nothing, because the last list entry is still the old row.
     */
    private boolean waitUntilNewRowIsAppended = false;
    private Handler handler;
    private IntervalBucket selectedItem;
    /**
     * Sentinels that the first interval speed always replaces. The indices stay -1 until then and
     * afterwards point into the interval list.
     */
    public double minSpeedValue = Double.MAX_VALUE;
    public double maxSpeedValue = -Double.MAX_VALUE;
    public int minSpeedIndex = -1;
    public int maxSpeedIndex = -1;
    /**
     * While set, updateIntervals ignores incoming data points.
     */
    public boolean isRebuilding = false;
    private final BaseApplication app;
    /**
     * Separate baselines for intervals, exercises and split times, so advancing one never shifts
     * the others.
     */
    private final State state;
    private final State oefeningenState;
    private final State tussenmetingState;

    public IntervalCalculator(BaseApplication app) {
        this.app = app;
        this.state = new State();
        this.oefeningenState = new State();
        this.tussenmetingState = new State();
    }

    public int getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
        Log.i("TijdMetenIntervalFragmentBase", "Interval Type changed to " + intervalType);
    }

    public float getIntervalValue() {
        return intervalValue;
    }

    public void setIntervalValue(float intervalValue) {
        this.intervalValue = intervalValue;
        Log.i("TijdMetenIntervalFragmentBase", "Interval Value changed to " + intervalValue);
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public State getState() {
        return this.state;
    }

    public State getOefeningenState() {
        return this.oefeningenState;
    }

    public void clear() {
        clear(false);
    }

    /**
     * The interval list and all three baselines are always reset. The exercise list is dropped
     * only when forceClear is true. The min and max speeds go back to their sentinels.
     */
    public void clear(boolean forceClear) {
        this.clearIntervalList();
        if (forceClear)
            this.clearOefeningenList();

        this.state.clear();
        this.oefeningenState.clear();
        this.tussenmetingState.clear();

        this.minSpeedIndex = -1;
        this.minSpeedValue = Double.MAX_VALUE;
        this.maxSpeedIndex = -1;
        this.maxSpeedValue = -Double.MAX_VALUE;
    }

    /**
     * Exercises are tracked only when hasInschrijving and hasOefeningen both hold. The interval
     * table is updated for every point, with audio calls enabled.
     */
    public void updateIntervals(DataPoint d) {
        if (isRebuilding) return;
        if (app.getRunData().hasInschrijving() && app.getRunData().getInschrijving().hasOefeningen())
            this.updateOefeningTable(d);
        this.updateTable(d, false);
    }

    /**
     * Overwrites the last interval row with the current figures: the time and distance since the
     * row began, the speed clamped at 0, and the value shown in the row. Heart-rate and altitude
     * samples add to its averages. Nothing happens when the list is empty or an append is still
     * pending.
     */
    private void updatePrevious(long time, double speed, long distance, DataPoint d, long intervalDisplayValue) {
        if (DataPointSafe.getIntervalSize() != 0 && !waitUntilNewRowIsAppended) {
            IntervalBucket bucket = DataPointSafe.getIntervals().getLast();
            bucket.addHartslagSample(d.hartslag);
            bucket.addHoogteSample((int)d.altitude);
            bucket.latitude = d.latitude;
            bucket.longitude = d.longitude;
            bucket.timeInBucket = (int) time;
            bucket.distanceInBucket = Math.max(0, distance);//fix weird negative distances
            bucket.speed = Math.max(0.0, speed);
            bucket.intervalDisplayValue = intervalDisplayValue;
            if (this.handler != null)
                this.handler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }

    /**
     * Either closes the current row at a boundary and opens the next one, or refreshes the open
     * row. silentMode suppresses only the audio coach calls. state.prevTime and prevDistance move
     * only at boundaries, so the speed computed below is the average since the current row began.
     */
    public void updateTable(DataPoint d, boolean silentMode) {
        double speed;
        int newRunningTime;
        int newDistance;
        RunData runData = app.getRunData();

        if (d != null && d.tijdInSecondes != 0 && d.tijdInSecondes != this.state.prevTime) {
            // m/s times 3.6 gives km/h, e.g. 50 m in 10 s is 18 km/h. A zero sample time, or one
            // equal to the baseline time, gives speed 0.
            speed = (double) (d.afstandInMeters - this.state.prevDistance) / (d.tijdInSecondes - this.state.prevTime) * 3.6f;
        } else {
            speed = 0;
        }
        boolean newInterval = false;

        // Without a data point the run's own clock is used and the distance counts as 0.
        if (d == null) {
            newRunningTime = (int) runData.getRunningTime();

        } else {
            newRunningTime = (int) d.tijdInSecondes;
        }

        if (d == null) {
            newDistance = 0;

        } else {
            newDistance = d.afstandInMeters;
        }

        IntervalBucket bucket;

        // The first call opens the first row with display value 0; later calls work on the last
        // row. With a Handler, bucket already refers to the new row before it is appended.
        if (DataPointSafe.getIntervalSize() == 0) {
            bucket = addRow(newRunningTime, speed, newDistance, 0);
        }
        else {
            bucket = DataPointSafe.getIntervals().getLast();
        }
        if (getIntervalType() == TYPE_TIME) {
            // At most one boundary is passed per call, even if several intervals have elapsed.
            // Example with 60 s intervals: with prevCheckpoint 0 and time 61, 61 - 60 = 1 > 0, so
            // the checkpoint moves to 60. Then 250 m covered gives 250 / 60 * 3.6 = 15 km/h,
            // measured over the nominal interval length.
            if (newRunningTime - getIntervalValue() > this.state.prevCheckpoint) {
                newInterval = true;
                speed = ((((double) newDistance - this.state.prevDistance) / getIntervalValue()) * 3.6);
                this.state.prevCheckpoint += getIntervalValue();

                // The closing figures go into the old row before the baseline moves, so the time
                // and distance deltas still refer to that row. Its display value becomes the
                // checkpoint.
                updatePrevious(newRunningTime - this.state.prevTime, speed, newDistance - this.state.prevDistance, d, this.state.prevCheckpoint);
                this.state.prevSpeed = speed;
                this.state.prevTime = newRunningTime;
                this.state.prevDistance = newDistance;
                bucket.voltooid = true;

                ActivityNotificationHub.getInstance().notifyIntervalBucketCreated(bucket);

                // Only the boundary that brings the checkpoint within one interval of the current
                // time is announced. After a jump from 0 to 200 s, 60 > 140 and 120 > 141 fail,
                // and 180 > 142 holds. The minute count uses integer division, so checkpoint 120
                // gives 2.
                boolean audioCoachTrigger = this.state.prevCheckpoint > newRunningTime - getIntervalValue();
                if (!silentMode && audioCoachTrigger) {
                    app.getAudioCoach().minuutDoorkomst((int)this.state.prevCheckpoint / 60, (float)speed, bucket);
                }

                // Size - 1 is the last list entry, the row just closed, because the next row is
                // appended only after this.
                if (this.minSpeedValue > speed) {
                    this.minSpeedValue = speed;
                    this.minSpeedIndex = DataPointSafe.getIntervalSize() - 1;
                }
                if (this.maxSpeedValue < speed) {
                    this.maxSpeedValue = speed;
                    this.maxSpeedIndex = DataPointSafe.getIntervalSize() - 1;
                }
                // The new row starts at the current time and distance and shows the current time.
                addRow(newRunningTime, speed, newDistance, newRunningTime);
            }
        }
        if (getIntervalType() == TYPE_DISTANCE) {
            // The same steps, measured in meters. With 1000 m intervals, prevCheckpoint 0 and
            // distance 1005 give 5 > 0, so the checkpoint becomes 1000.
            if (newDistance - getIntervalValue() > this.state.prevCheckpoint) {
                newInterval = true;
                speed = RunData.calculateSpeed(getIntervalValue(), (float) newRunningTime - this.state.prevTime);
                this.state.prevCheckpoint += getIntervalValue();
                updatePrevious(newRunningTime - (int)this.state.prevTime, speed, newDistance - this.state.prevDistance, d, this.state.prevCheckpoint);
                this.state.prevSpeed = speed;
                this.state.prevDistance = newDistance;
                this.state.prevTime = newRunningTime;
                bucket.voltooid = true;

                ActivityNotificationHub.getInstance().notifyIntervalBucketCreated(bucket);

                // The checkpoint is passed in kilometers as a float, so 1500 m gives 1.5.
                boolean audioCoachTrigger = this.state.prevCheckpoint > newDistance - getIntervalValue();
                if (!silentMode && audioCoachTrigger) {
                    app.getAudioCoach().kilometerDoorkomst((float)this.state.prevCheckpoint / 1000, (float)speed, bucket);
                }

                if (this.minSpeedValue > speed) {
                    this.minSpeedValue = speed;
                    this.minSpeedIndex = DataPointSafe.getIntervalSize() - 1;
                }
                if (this.maxSpeedValue < speed) {
                    this.maxSpeedValue = speed;
                    this.maxSpeedIndex = DataPointSafe.getIntervalSize() - 1;
                }
                addRow(newRunningTime, speed, newDistance, newDistance);
            }
        }

        // Between boundaries the open row shows the running time or distance itself as its display
        // value.
        if (!newInterval) {

            if (getIntervalType() == TYPE_TIME)
                updatePrevious(newRunningTime - (int) this.state.prevTime, speed, newDistance - this.state.prevDistance, d, newRunningTime);
            if (getIntervalType() == TYPE_DISTANCE)
                updatePrevious(newRunningTime - (int) this.state.prevTime, speed, newDistance - this.state.prevDistance, d, newDistance);
        }
    }

    /*
        Aan de hand van de gehele set de iteratiebuckets genereren
     */
    public void initOefeningenAlsIntervallen(ArrayList<InschrijvingOefening> data) {
        //Alleen aanpassen wanneer de training gestopt is!
        if (!app.getRunData().isStopped()) return;

        // The clear request goes out before the adds, on the same path. Each row spans
        // StartTijdInSecondes to that value plus DuurInSecondes, so start 120 and duration 60 give
        // 120 to 180.
        this.clearOefeningenList();

        for (int i = 0; i < data.size(); i++) {

            String oef = data.get(i).Titel;
            long starttijd = data.get(i).StartTijdInSecondes;
            long eindtijd = data.get(i).StartTijdInSecondes + data.get(i).DuurInSecondes;

            IntervalBucket bucket = new IntervalBucket(oef, starttijd, eindtijd);
            addOefening(bucket);
        }

        if (this.handler != null) {
            this.handler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }

    /**
     * Computes the speed since the exercise baseline and passes the sample to updateOefeningen. It
     * stops instead when there are no exercises or when the offset-corrected time is past the end
     * of the last one. With last end 600 and offset 0, time 601 is ignored while 600 still passes.
     */
    public void updateOefeningTable(DataPoint d) {
        int newRunningTime;
        int newDistance;
        double speed;
        RunData runData = app.getRunData();
        if (d == null) {
            newRunningTime = (int) runData.getRunningTime();
        } else {
            newRunningTime = (int) d.tijdInSecondes;
        }

        if (d == null)
            newDistance = 0;
        else
            newDistance = d.afstandInMeters;

        // A zero time delta gives speed 0 instead of dividing by zero.
        if ((newRunningTime - this.oefeningenState.prevTime) == 0)
            speed = 0;
        else
            speed = (double) (newDistance - this.oefeningenState.prevDistance) / (newRunningTime - this.oefeningenState.prevTime) * 3.6f;


        if (DataPointSafe.getOefeningen().isEmpty() || (runData.oefeningCorrectieOffsetTime + newRunningTime) > DataPointSafe.getOefeningen().getLast().endTime)
            return;

        updateOefeningen(newRunningTime, speed, newDistance);
    }

    /**
     * Only clears the active flag; selectedItem itself is kept.
     */
    public void deselectCurrentOefening() {
        if (selectedItem != null) {
            selectedItem.active = false;
        }
    }

    /**
     * Appends a fresh row and asks the Handler to refresh the list and state and to scroll to the
     * bottom. The bucket is returned even while its append is still queued.
     */
    private IntervalBucket addRow(int time, double speedInBucket, long distanceInBucket, long intervalDisplayValue) {
        Log.i("TijdMetenIntervalFragmentBase", "addRow called. Time: " + time + ", startDistance: " + distanceInBucket + ", speed: " + speedInBucket);
        IntervalBucket bucket = new IntervalBucket(time, (int) distanceInBucket, speedInBucket, intervalDisplayValue);
        addInterval(bucket);

        if (this.handler != null) {
            this.handler.sendEmptyMessage(MSG_REFRESH_LIST);
            this.handler.sendEmptyMessage(MSG_REFRESH_STATE);
            this.handler.sendEmptyMessage(MSG_SCROLL_BOTTOM);
        }

        return bucket;
    }

    /**
     * Records a manual split using the speed over the distance and time since the previous split,
     * then moves the split baseline to now. The row is created and appended only when a latest
     * data point exists to place its pin. Without one, the baseline has still moved.
     */
    public void updateTussentijdState() {
        int distance = app.getRunData().getDistance();
        float distanceInterval = distance - this.tussenmetingState.prevDistance;
        long time = app.getRunData().getRunningTime();
        float timeInterval = time - this.tussenmetingState.prevTime;
        float speed = RunData.calculateSpeed(distanceInterval, timeInterval);

        Log.i("IntervalCalculator", "afstand: " + distance + "-" + this.tussenmetingState.prevDistance + ", tijd_diff: " + timeInterval);

        this.tussenmetingState.prevCheckpoint = distance;
        this.tussenmetingState.prevDistance = distance;
        this.tussenmetingState.prevSpeed = speed;
        this.tussenmetingState.prevTime = time;

        //Intervaldisplay is afhankelijk van de instelling tijd/afstand
        IntervalBucket tussentijd = new IntervalBucket((int) time, distance, speed, getIntervalType() == TYPE_DISTANCE ? distance : time);
        tussentijd.isTussentijd = true;

        //Markeer de pin op de maptraject
        DataPoint p = DataPointSafe.getLatestDataPoint();
        if (p != null) {
            tussentijd.latitude = p.latitude;
            tussentijd.longitude = p.longitude;
            tussentijd.altitude = p.altitude;

            Log.i("IntervalCalculator", "New tussentijd pin at lat: " + p.latitude + ", lon: " + p.longitude);

            ActivityNotificationHub.getInstance().notifyIntervalBucketCreated(tussentijd);

            waitUntilNewRowIsAppended = true;
            addTussentijd(tussentijd);
            // The distance is passed in kilometers, so 2500 m gives 2.5.
            app.getAudioCoach().tussentijdDoorkomst(distance / 1000.0f, speed, tussentijd);
        }
    }

    /**
     * Checks every exercise against the corrected time t = oefeningCorrectieOffsetTime + time. An
     * exercise with start <= t < end is running and becomes selectedItem. One that started earlier
     * and has ended is marked done and inactive. Later ones are left alone.
     */
    private void updateOefeningen(int time, double speed, int dist) {
        RunData runData = app.getRunData();

        for (IntervalBucket oef : DataPointSafe.getOefeningen())
        {
            //Deze oefening loopt op dit moment
            if ((oef.startTime <= runData.oefeningCorrectieOffsetTime +  time) && (oef.endTime > runData.oefeningCorrectieOffsetTime + time)) {
                // On the first sample inside an exercise the baseline moves to the current
                // distance and time, so the exercise's distance counts from here.
                if (!oef.active) {
                    this.oefeningenState.prevDistance = dist;
                    this.oefeningenState.prevTime = time;
                }

                oef.voltooid = true;
                oef.active = true;
                selectedItem = oef;
            }
            else if (oef.startTime < runData.oefeningCorrectieOffsetTime + time) {
                //Deze oefening is voorbij
                oef.voltooid = true;
                oef.active = false;
            }
        }

        if (selectedItem != null) {
            // Time since the exercise start on the corrected clock: start 120, offset 0 and time
            // 150 give 30.
            selectedItem.timeInBucket = (int) (time - selectedItem.startTime + runData.oefeningCorrectieOffsetTime);
            selectedItem.distanceInBucket = dist - this.oefeningenState.prevDistance;
            selectedItem.speed = speed < 0 ? 0 : speed;
            selectedItem.active = true;

            //Nieuwe item, reset tijd
            if ((runData.oefeningCorrectieOffsetTime + time) >= selectedItem.endTime) {
                Log.i("IntervalCalculator", "Next row");
                if (this.minSpeedValue > speed)
                    this.minSpeedValue = speed;
                if (this.maxSpeedValue < speed)
                    this.maxSpeedValue = speed;

                if (app.getRunData().isTrainingVoltooid) {
                    Log.i("IntervalCalculator", "Done!");
                    selectedItem.active = false;
                }

                this.oefeningenState.prevDistance = dist;
                this.oefeningenState.prevTime = time;
                this.oefeningenState.prevSpeed = speed;
                selectedItem = null;

            }

            if (this.handler != null) {
                this.handler.sendEmptyMessage(MSG_REFRESH_STATE);
            }
        }
    }

    /**
     * Baseline for one table. In updateTable, prevCheckpoint is the last boundary passed, in
     * seconds or meters, and the other fields hold the time, distance and speed recorded at the
     * last update.
     */
    public class State {
        public long prevCheckpoint;
        public long prevTime;
        public int prevDistance;
        public double prevSpeed;

        public State() {
            this.prevCheckpoint = 0;
            this.prevTime = 0;
            this.prevDistance = 0;
            this.prevSpeed = 0.0;
        }

        public void clear() {
            this.prevCheckpoint = 0;
            this.prevTime = 0;
            this.prevDistance = 0;
            this.prevSpeed = 0.0;
        }
    }

    /**
     * Posted when a Handler is set, otherwise applied directly; every add and clear helper below
     * uses the same split.
     */
    private void clearIntervalList() {
        if (this.handler == null)
            doClearIntervalList();
        else
            this.handler.sendEmptyMessage(MSG_CLEAR_LIST);
    }

    private void clearOefeningenList() {
        if (this.handler == null)
            doClearOefeningenList();
        else
            this.handler.sendEmptyMessage(MSG_CLEAR_OEFEINGEN_LIST);
    }

    /**
     * The wait flag is raised before the append is requested and lowered by doAddInterval, so
     * running updates pause until the new row really is last.
     */
    private void addInterval(IntervalBucket bucket) {
        waitUntilNewRowIsAppended = true;
        if (this.handler == null) {
            doAddInterval(bucket);
        } else {
            Message m = new Message();
            m.what = MSG_ADD_INTERVAL;
            m.obj = bucket;
            this.handler.sendMessage(m);
        }
    }

    private void addTussentijd(IntervalBucket tussentijd) {
        waitUntilNewRowIsAppended = true;
        if (this.handler == null) {
            doAddTussentijd(tussentijd);
        } else {
            Message m = new Message();
            m.what = MSG_ADD_TUSSENTIJD;
            m.obj = tussentijd;
            this.handler.sendMessage(m);
        }
    }

    private void addOefening(IntervalBucket bucket) {
        if (this.handler == null) {
            doAddOefening(bucket);
        } else {
            Message m = new Message();
            m.what = MSG_ADD_OEFENING;
            m.obj = bucket;
            this.handler.sendMessage(m);
        }
    }

    //these methods are to be called from other thread
    public void doClearIntervalList() {
        DataPointSafe.clearIntervallen();
    }

    public void doClearOefeningenList() {
        DataPointSafe.clearOefeningen();
    }

    /**
     * Lowering the flag lets updatePrevious write into this row, which is now the last entry.
     */
    public void doAddInterval(IntervalBucket bucket) {
        DataPointSafe.addInterval(bucket);
        waitUntilNewRowIsAppended = false;
    }

    public void doAddTussentijd(IntervalBucket tussentijd) {
        DataPointSafe.addTussentijd(tussentijd);
        waitUntilNewRowIsAppended = false;
    }

    /**
     * Leaves the wait flag alone, because updatePrevious never touches the exercise list.
     */
    public void doAddOefening(IntervalBucket bucket) {
        DataPointSafe.addOefening(bucket);
    }
}
