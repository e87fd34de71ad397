/*
 * Holds one tile, a list of tiles and a ranking of positions with kilometers, an own-entry flag
 * and an optional badge number.
 */
package nl.sybelix.common.api.models;

import java.util.List;

public class HardloopspelTegelModel {

    public HardloopspelTegel Tegel;
    public List<HardloopspelTegel> Tegels;

    public List<HardloopspelTegelPositie> Klassement;

    public class HardloopspelTegel {
        public int Id;
        public String Naam;
    }

    public class HardloopspelTegelPositie {

        public int Positie;
        public float Kilometers;
        public boolean IsIk;
        /**
         * Boxed, so it can be null when no badge is set.
         */
        public Integer PositieBadge;
    }
}
