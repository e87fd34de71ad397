/*
 * Tracks which hexagon tile of the game map the runner is in during a run and how far they run
 * inside it. The tile list is parsed lazily from a JSON asset, either directly or on a background
 * thread. Each visited tile gets a HexagonState built from server standings, stored in RunData's
 * hardloopspelTegelState map by tile id next to currentHardloopspelTegelId. handleNewDataPoint
 * drives this per location sample: it credits distance while the point stays in the current tile,
 * and otherwise searches for a tile with a doubling wait, reuses known state or fetches standings,
 * and may set the run goal to that tile. _isLoadingHexData is shared by the asset load and the
 * server request.
 */
package nl.jalnedex.core.activity;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.api.models.HexagonTile;
import nl.jalnedex.core.gis.Coordinate;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.GsonHelper;
import nl.sybelix.common.api.models.HardloopspelTegelModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HardloopspelManager {

    /**
     * Badge codes matched against PositieBadge of standings entries in HexagonState.
     */
    public static final int BADGE_KONING = 1;
    public static final int BADGE_KONINGIN = 2;
    public static final int BADGE_PLUSKONING = 3;

    private static final String TAG = "HardloopspelManager";
    /**
     * Null until ensureHardloopspelDataLoaded runs, and an empty list if the asset cannot be read.
     * The lookups below iterate it, so they are reached only after loading: loadTegelstand loads
     * first and handleNewDataPoint requires isEnabled.
     */
    private List<HexagonTile> _tegels;
    private BaseApplication _app;
    /**
     * True while the asset is parsed or a standings request is in flight; blocks a new background
     * load or request from starting.
     */
    private boolean _isLoadingHexData = false;
    /**
     * Seconds to wait before the next tile search after leaving a tile; doubles after each search,
     * capped at 60.
     */
    private int _retryTimeout = 1;
    /**
     * Time of the last tile search; null means no search is pending, so the next point outside a
     * tile searches at once and restarts the wait at 1 second.
     */
    private Date _lastTry = null;

    public HardloopspelManager(BaseApplication app) {
        _app = app;
    }

    /**
     * Creates state only when the tile id has none yet, so a repeated response for the same tile
     * keeps the distance already counted in the existing state. findHexById gives null when the id
     * is not in the asset.
     */
    public void loadTegelstand(HardloopspelTegelModel stand) {
        ensureHardloopspelDataLoaded();
        if (stand != null && stand.Tegel != null) {
            int id = stand.Tegel.Id;
            Log.i(TAG, "Loaded hardloopstanden voor hexagon " + id);
            if (!_app.getRunData().hardloopspelTegelState.containsKey(id)) {
                _app.getRunData().hardloopspelTegelState.put(id, new HexagonState(_app, findHexById(id), stand));
            }
        }
    }

    public HexagonTile findHexById(int id) {
        for (HexagonTile tile : _tegels) {
            if (tile.id == id) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Tiles that already have state are tried first, so on a shared edge where two tiles both
     * match, the visited one wins; otherwise the first matching tile in asset order is returned.
     */
    public HexagonTile findHexByCoord(Coordinate pnt) {
        for (HexagonState state : _app.getRunData().hardloopspelTegelState.values()) {
            if (HexagonMap.CoordInHex(pnt, state.getHexagon())) {
                return state.getHexagon();
            }
        }
        for (HexagonTile tile : _tegels) {
            if (HexagonMap.CoordInHex(pnt, tile)) {
                return tile;
            }
        }
        return null;
    }

    public boolean hasStateForHex(int id) {
        return _app.getRunData().hardloopspelTegelState.containsKey(id);
    }

    public HexagonState getCurrentHexagonState() {
        // The current id is an Integer; the null check guards the unboxing into getHexagonState's
        // int parameter.
        return _app.getRunData().currentHardloopspelTegelId == null ? null : getHexagonState(_app.getRunData().currentHardloopspelTegelId);
    }

    public HexagonState getHexagonState(int id) {
        return hasStateForHex(id) ? _app.getRunData().hardloopspelTegelState.get(id) : null;
    }

    public void handleNewDataPoint(DataPoint dataPoint, double deltaAfstand) {
        final RunData data = _app.getRunData();
        // Not enabled yet: if the setting is on, tiles are loaded in the background so later
        // points can be handled; this point itself is dropped.
        if (!isEnabled()) {
            if (_app.getSettings().getIsEnabledAudioCoachHardloopspel() && !_isLoadingHexData) {
                startLoadingHexagonsInBackground();
            }
            return;
        }

        final Coordinate pnt = new Coordinate(dataPoint.latitude, dataPoint.longitude);

        HexagonState hexState = getCurrentHexagonState();
        boolean inkomendeTegel = hexState == null ? false : HexagonMap.CoordInHex(pnt, hexState.getHexagon());

        if (!inkomendeTegel) {
            // Wait trace: the first point outside searches at once with timeout 1; points within 1
            // second return early; after that it searches and sets 2, then 4, 8, 16, 32, 60, 60.
            // The elapsed seconds are truncated, so 1.9 s counts as 1.
            if (_lastTry == null) {
                _lastTry = new Date();
                _retryTimeout = 1;
            } else {
                long diff = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - _lastTry.getTime());
                boolean timeoutExpired = diff >= _retryTimeout;
                if (!timeoutExpired) {
                    return;
                } else {
                    _lastTry = new Date();
                    _retryTimeout = Math.min(60, _retryTimeout * 2);
                }
            }
            Log.i(TAG, "Out of hex, searching for new hexagon...");

            HexagonTile hex = findHexByCoord(pnt);
            if (hex == null) {
                Log.i(TAG, "Out of hexagon map, ignoring.");
                return;
            } else if (hasStateForHex(hex.id)) {
                Log.i(TAG, "Reentering previous hexagon (" + hex.id + "), proceeding with state.");
                hexState = getHexagonState(hex.id);
                inkomendeTegel = true;
                _lastTry = null;

                if (data.currentHardloopspelTegelId != null && data.currentHardloopspelTegelId != hex.id) {
                    Log.i(TAG, "Changed hexagon " + data.currentHardloopspelTegelId + " -> " + hex.id + ".");
                    maybeCreateFakeDoel(hex.id, hex.name);
                    _app.getAudioCoach().hardloopspelNieuweTegel();
                }
            } else if (_app.getSettings().getIsEnabledAudioCoachHardloopspel() && !_isLoadingHexData) {
                Log.i(TAG, "Unknown hexagon (" + hex.id + "), loading data from server...");
                if (data.currentHardloopspelTegelId != null && data.currentHardloopspelTegelId != hex.id) {
                    _app.getAudioCoach().hardloopspelNieuweTegel();
                }
                _isLoadingHexData = true;
                data.currentHardloopspelTegelId = hex.id;
                RetrofitApiClient.getInstance();
                RetrofitApiClient.getHardloopSpelService().GetHardloopspelTegelStand(hex.id, new CancelableCallback<HardloopspelTegelModel>() {
                    @Override
                    public void onSuccess(HardloopspelTegelModel model, Response response) {
                        // On success the wait resets; on failure only the loading flag clears, so
                        // _lastTry and the grown timeout stay and the next retry waits longer.
                        if (model != null) {
                            loadTegelstand(model);
                        }
                        if (model != null && model.Tegel != null) {
                            maybeCreateFakeDoel(model.Tegel.Id, model.Tegel.Naam);
                        }
                        _isLoadingHexData = false;
                        _lastTry = null;
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        _isLoadingHexData = false;
                    }
                });
                return;
            }
        }

        if (hexState == null) {
            Log.i(TAG, "No state yet, ignoring for now.");
            return;
        }

        // Distance is added when the tile was already current, or on entering when the step is
        // under 50, so a large jump that lands in a new tile is not credited to it.
        boolean reeds = data.currentHardloopspelTegelId != null && data.currentHardloopspelTegelId == hexState.getHexagon().id;
        if (inkomendeTegel && (reeds || deltaAfstand < 50)) {
            hexState.afstandInTegel += deltaAfstand;
        }
        // Leaving a tile without finding a ready new one clears the current id, which the next
        // point reads through getCurrentHexagonState.
        data.currentHardloopspelTegelId = inkomendeTegel ? hexState.getHexagon().id : null;
    }

    /**
     * Changes the goal only when there is no registration or its goal is already the hardloopspel
     * goal or none, so other goal types are left alone; an existing registration is reused,
     * otherwise a new one is stored.
     */
    private void maybeCreateFakeDoel(int id, String naam) {
        if (!_app.getRunData().hasInschrijving()
                || (_app.getRunData().getInschrijving().getDoel() == Inschrijving.DOEL_HARDLOOPSPEL || _app.getRunData().getInschrijving().getDoel() == Inschrijving.DOEL_NONE)) {
            final Inschrijving inschrijving = _app.getRunData().hasInschrijving() ? _app.getRunData().getInschrijving() : new Inschrijving();
            inschrijving.setDoel(Inschrijving.DOEL_HARDLOOPSPEL);
            inschrijving.DoelHardloopspelTegelId = id;
            inschrijving.DoelHardloopspelTegel = naam;
            _app.getRunData().setInschrijving(inschrijving);
            ActivityNotificationHub.getInstance().notifyGoalChanged();
        }
    }

    /**
     * Runs on the caller's thread. An unreadable asset leaves an empty list, and because _tegels
     * is then non-null it is not read again and isEnabled stays false.
     */
    public void ensureHardloopspelDataLoaded() {
        if (_tegels == null) {
            _isLoadingHexData = true;
            Log.i(TAG, "Tegels laden...");
            Type tegelsTypeToken = new TypeToken<ArrayList<HexagonTile>>(){}.getType();
            String jsonTegels = readHardloopspelJsonFromAssets();
            if (jsonTegels == null) {
                _tegels = new ArrayList<HexagonTile>();
            } else {
                _tegels = new GsonHelper().createGson().fromJson(jsonTegels, tegelsTypeToken);
            }
            _isLoadingHexData = false;
            Log.i(TAG, "Tegels geladen: " + _tegels.size());
        }
    }

    /**
     * Only checks _tegels; the loading flag is set inside the thread by
     * ensureHardloopspelDataLoaded.
     */
    public void startLoadingHexagonsInBackground() {
        if (_tegels == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ensureHardloopspelDataLoaded();
                }
            };
            new Thread(r).start();
        }
    }

    /**
     * Lines are joined without separators, which the JSON parser does not need; any IOException
     * yields null.
     */
    public String readHardloopspelJsonFromAssets() {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream json = _app.getAssets().open("hardloopspel/" + "hexagons.json");
            if (json == null){
                return null;
            }
            BufferedReader in = null;

            in = new BufferedReader(new InputStreamReader(json));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (IOException e) {
            return null;
        }

        return buf.toString();
    }

    /**
     * Needs a non-empty tile list plus either stored tile state or the audio coach setting, so
     * tracking continues for tiles already loaded after the setting is switched off.
     */
    public boolean isEnabled() {
        return _tegels != null && _tegels.size() > 0 &&
                (_app.getRunData().hardloopspelTegelState.size() > 0 || _app.getSettings().getIsEnabledAudioCoachHardloopspel());
    }
}
