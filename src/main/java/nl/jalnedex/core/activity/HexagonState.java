/*
 * Holds one tile's server standings (Klassement) together with this run's distance in the tile.
 * The constructor scans the list once to pick the runner's own entry and the first entry holding
 * each badge, and presets the audio coaching flags when the runner's own entry holds a badge. The
 * queries treat the list order as position order: index 0 is position 1 and the leader's distance.
 */
package nl.jalnedex.core.activity;

import java.util.List;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.models.HexagonTile;
import nl.sybelix.common.api.models.HardloopspelTegelModel;
import nl.sybelix.common.api.models.HardloopspelTegelModel.HardloopspelTegelPositie;

public class HexagonState {
    /**
     * Meters run inside this tile during this run, added by HardloopspelManager; getMijnKm turns
     * it into kilometres.
     */
    public float afstandInTegel = 0;
    /**
     * Public flags for the audio coach; set true by the constructor when the runner already holds
     * that badge, and reset by clear.
     */
    public int laatstePositieAudiocoaching = 0;
    public boolean audiocoachingPluskoning = false;
    public boolean audiocoachingTegelkoning = false;
    public boolean audiocoachingTegelkoningin = false;
    private final List<HardloopspelTegelPositie> _standen;
    private final HexagonTile _hexagon;
    private final BaseApplication _app;
    private HardloopspelTegelPositie _mijnStand;
    private HardloopspelTegelPositie _tegelkoningStand;
    private HardloopspelTegelPositie _tegelkoninginStand;
    private HardloopspelTegelPositie _pluskoningStand;

    /**
     * hlstand.Klassement must not be null here, since the loop reads it before any of the later
     * null checks on _standen.
     */
    public HexagonState(BaseApplication app, HexagonTile hexagon, HardloopspelTegelModel hlstand) {
        _standen = hlstand.Klassement;
        _hexagon = hexagon;
        _app = app;

        for (HardloopspelTegelPositie stand : _standen) {
            if (stand.IsIk) {
                _mijnStand = stand;
            }
            if (_tegelkoningStand == null && stand.PositieBadge != null && stand.PositieBadge == HardloopspelManager.BADGE_KONING) {
                _tegelkoningStand = stand;
            }
            if (_tegelkoninginStand == null && stand.PositieBadge != null && stand.PositieBadge == HardloopspelManager.BADGE_KONINGIN) {
                _tegelkoninginStand = stand;
            }
            if (_pluskoningStand == null && stand.PositieBadge != null && stand.PositieBadge == HardloopspelManager.BADGE_PLUSKONING) {
                _pluskoningStand = stand;
            }
        }
        if (_mijnStand != null && _mijnStand.PositieBadge != null && _mijnStand.PositieBadge == HardloopspelManager.BADGE_KONING) {
            audiocoachingTegelkoning = true;
        }
        if (_mijnStand != null && _mijnStand.PositieBadge != null && _mijnStand.PositieBadge == HardloopspelManager.BADGE_KONINGIN) {
            audiocoachingTegelkoningin = true;
        }
        if (_mijnStand != null && _mijnStand.PositieBadge != null && _mijnStand.PositieBadge == HardloopspelManager.BADGE_PLUSKONING) {
            audiocoachingPluskoning = true;
        }
    }

    public HexagonTile getHexagon() {
        return _hexagon;
    }

    public double getMaxKm() {
        return _standen != null && _standen.size() > 0 ? _standen.get(0).Kilometers : 0;
    }

    public double getAfstandVoorPositie(int positie) {
        // positie is 1-based and must be between 1 and getPosities(): positie 1 reads index 0, and
        // a value outside that range throws.
        return _standen != null && _standen.size() > 0 ? _standen.get(positie - 1).Kilometers : 0;
    }

    public boolean isTegelkoning(int positie) {
        // True when nobody holds the badge, or the holder's Positie is at least positie: with the
        // holder at 3, positie 2 gives true and positie 4 gives false.
        return _tegelkoningStand == null || _tegelkoningStand.Positie >= positie;
    }

    public boolean isTegelkoningin(int positie) {
        return _tegelkoninginStand == null || _tegelkoninginStand.Positie >= positie;
    }

    public boolean isPluskoning(int positie) {
        return _pluskoningStand == null || _pluskoningStand.Positie >= positie;
    }

    public double getMijnKmBeginstand() {
        return _mijnStand != null ? _mijnStand.Kilometers : 0;
    }

    public double getMijnKm() {
        return getMijnKmBeginstand() + (afstandInTegel / 1000.0);
    }

    /**
     * Returns the first 1-based position whose kilometres the given value reaches: with [10, 6,
     * 3], 7 km gives 2, 10 km gives 1, and 2 km or an empty list gives 0.
     */
    public int getPositie(double kilometers) {
        if (_standen != null && _standen.size() > 0) {
            int positie = 1;
            for (HardloopspelTegelPositie stand : _standen) {
                if (kilometers >= stand.Kilometers) {
                    return positie;
                } else {
                    positie++;
                }
            }
        }
        return 0;
    }

    public int getPosities() {
        return _standen != null && _standen.size() > 0 ? _standen.size() : 0;
    }

    /**
     * Resets only run progress and flags; the standings and the runner's starting kilometres stay.
     */
    public void clear() {
        afstandInTegel = 0;
        laatstePositieAudiocoaching = 0;
        audiocoachingPluskoning = false;
        audiocoachingTegelkoning = false;
        audiocoachingTegelkoningin = false;
    }
}
