package nl.jalnedex.mmt.ui.controls.snappyrecyclerview;

/**
 * Internal interface for implementation of Snappy
 */
public interface SnappyInterface {

    /**
     * Takes the velocity on both axes and returns a position as an int.
     */
    int getPositionForVelocity(int velocityX, int velocityY);

    int getFixScrollPos();
}
