/*
 * Static, process-wide store for a session's recorded data: every data point, a current and a
 * latest point, and lists of interval, tussentijd and oefening buckets. Each piece has its own
 * lock, so pieces are updated independently and a reader combining two of them can see one updated
 * before the other. The getCopyOf methods return a snapshot taken under the lock. getDataPoints,
 * getIntervals and getOefeningen return the stored list itself. reset clears everything except the
 * oefening list, which clearOefeningen empties separately.
 */
package nl.jalnedex.core.activity;

import java.util.ArrayList;
import java.util.LinkedList;

public class DataPointSafe
{
    /** Locatie lijst **/
    private static final ArrayList<DataPoint> _dataPoints = new ArrayList<DataPoint>();
    private static final Object _lockForList = new Object();

    private static int _size = 0;
    private static final Object _lockForSize = new Object();

    /**
     * Set only through storeInSafe, independently of the point list and of the latest point.
     */
    private static DataPoint _current = null;
    private static final Object _lockForCurrent = new Object();

    /**
     * The point most recently passed to addDataPoint, or null after reset.
     */
    private static DataPoint _latest = null;
    private static final Object _lockForLatest = new Object();

    public static void storeInSafe(DataPoint locatie)
    {
        synchronized (_lockForCurrent)
        {
            _current = locatie;
        }
    }

    public static DataPoint retreiveFromSafe()
    {
        synchronized (_lockForCurrent)
        {
            return _current;
        }
    }

    public static DataPoint getLatestDataPoint()
    {
        synchronized (_lockForLatest)
        {
            return _latest;
        }
    }

    public static LinkedList<DataPoint> getCopyOfDataPoints()
    {
        LinkedList<DataPoint> result;
        synchronized (_lockForList)
        {
            result = new LinkedList<DataPoint>();
            result.addAll(_dataPoints);
        }
        return result;
    }

    private static final LinkedList<IntervalBucket> _intervalList = new LinkedList<IntervalBucket>();
    private static int _intervalSize = 0;
    private static final Object _lockForIntervalList = new Object();

    /**
     * The lock is held only while the reference is fetched. Later reads and iteration of the
     * returned list happen outside it.
     */
    public static LinkedList<IntervalBucket> getIntervals()
    {
        synchronized (_lockForIntervalList)
        {
            return _intervalList;
        }
    }

    public static int getIntervalSize()
    {
        synchronized (_lockForIntervalList)
        {
            return _intervalSize;
        }
    }

    private static final LinkedList<IntervalBucket> _oefeningList = new LinkedList<IntervalBucket>();
    private static final Object _lockForOefeningList = new Object();

    public static LinkedList<IntervalBucket> getOefeningen()
    {
        synchronized (_lockForOefeningList)
        {
            return _oefeningList;
        }
    }
    /**
     * Every insertion into the interval list, here or through injectTussentijdInIntervalList, also
     * increments the interval count, and clearIntervallen sets both back together.
     */
    public static void addInterval(IntervalBucket bucket)
    {
        synchronized (_lockForIntervalList)
        {
            _intervalList.add(bucket);
            _intervalSize++;
        }
    }

    public static void addOefening(IntervalBucket bucket)
    {
        synchronized (_lockForOefeningList)
        {
            _oefeningList.add(bucket);
        }
    }

    public static LinkedList<IntervalBucket> getCopyOfIntervals()
    {
        LinkedList<IntervalBucket> result;
        synchronized (_lockForIntervalList)
        {
            result = new LinkedList<IntervalBucket>();
            result.addAll(_intervalList);
        }
        return result;
    }

    private static final LinkedList<IntervalBucket> _tussentijdenList = new LinkedList<IntervalBucket>();
    private static int _tussentijdSize = 0;
    private static final Object _lockForTussentijdList = new Object();

    /**
     * The two locks are taken one after another, never nested, so between the two steps the split
     * is in the tussentijd list but not yet in the interval list.
     */
    public static void addTussentijd(IntervalBucket bucket)
    {
        synchronized (_lockForTussentijdList)
        {
            _tussentijdenList.add(bucket);
        }

        // voeg de tussentijd ook toe aan de intervallijst,
        // voor de laatste
        injectTussentijdInIntervalList(bucket);
    }

    public static void injectTussentijdInIntervalList(IntervalBucket bucket)
    {
        synchronized (_lockForIntervalList)
        {
            if (_intervalList.size() == 0)
            {
                _intervalList.add(bucket);
                _intervalSize++;
            }
            else
            {
                // The split goes just before the current last element, which stays at the end. For
                // example, [A, B] plus split T gives [A, T, B], and an empty list gives [T].
                _intervalList.add(_intervalList.size() - 1, bucket);
                _intervalSize++;
            }
        }

    }

    public static LinkedList<IntervalBucket> getCopyOfTussentijden()
    {
        LinkedList<IntervalBucket> result;
        synchronized (_lockForTussentijdList)
        {
            result = new LinkedList<IntervalBucket>();
            result.addAll(_tussentijdenList);
        }
        return result;
    }

    public static ArrayList<DataPoint> getDataPoints()
    {
        synchronized (_lockForList)
        {
            return _dataPoints;
        }
    }

    public static int getListSize()
    {
        synchronized (_lockForSize)
        {
            return _size;
        }
    }

    /**
     * The list, the latest point and the size are updated in three separate locked steps, so a
     * concurrent reader may briefly see the new point in the list before the size reflects it.
     */
    public static void addDataPoint(DataPoint location)
    {
        synchronized (_lockForList)
        {
            _dataPoints.add(location);
        }
        synchronized (_lockForLatest)
        {
            _latest = location;
        }
        synchronized (_lockForSize)
        {
            _size++;
        }
    }

    public static void reset()
    {
        synchronized (_lockForCurrent)
        {
            _current = null;
        }
        synchronized (_lockForList)
        {
            _dataPoints.clear();
        }
        synchronized (_lockForSize)
        {
            _size = 0;
        }
        synchronized (_lockForLatest)
        {
            _latest = null;
        }
        synchronized (_lockForTussentijdList)
        {
            _tussentijdenList.clear();
            _tussentijdSize = 0;
        }
         // Interval clearing goes through clearIntervallen so the interval count is reset under
         // the same lock.
         clearIntervallen();
     }

    public static void clearOefeningen()
    {
        synchronized (_lockForOefeningList)
        {
            _oefeningList.clear();
        }
    }

    public static void clearIntervallen()
    {
        synchronized (_lockForIntervalList)
        {
            _intervalList.clear();
            _intervalSize=0;
        }
    }
}
