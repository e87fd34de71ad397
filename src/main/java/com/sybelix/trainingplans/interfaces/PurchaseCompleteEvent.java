package com.sybelix.trainingplans.interfaces;

/**
 * Event that is send when a purchase is completed
 */
public class PurchaseCompleteEvent {
    /**
     * A Java boolean field, so it is false until set.
     */
    public boolean isOk;
}
