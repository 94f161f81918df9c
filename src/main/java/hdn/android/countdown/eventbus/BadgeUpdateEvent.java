/*
 * Declares an empty event class with no fields or methods.
 */
package hdn.android.countdown.eventbus;

public class BadgeUpdateEvent {
}
