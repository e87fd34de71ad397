/*
 * Empty event class with no data, so only its type carries meaning.
 */
package nl.jalnedex.core.interfaces.events;

public class LoggedInEvent {
}
