/*
 * Reuses the shared mmt MainActivity unchanged under this app's own package.
 */
package nl.jalnedex.projectx.events.activities;

public class MainActivity extends nl.jalnedex.mmt.activities.MainActivity { }
