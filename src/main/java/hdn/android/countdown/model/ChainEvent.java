/*
 * Declares an empty public model class with no members of its own.
 */
package hdn.android.countdown.model;

public class ChainEvent {
}
