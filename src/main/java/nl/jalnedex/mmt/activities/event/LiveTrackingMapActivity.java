/*
 * Declares an activity that adds nothing to BaseActivity's inherited behaviour.
 */
package nl.jalnedex.mmt.activities.event;

import nl.jalnedex.mmt.activities.BaseActivity;

public class LiveTrackingMapActivity extends BaseActivity {
}
