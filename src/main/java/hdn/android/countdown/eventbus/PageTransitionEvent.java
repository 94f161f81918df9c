/*
 * Field-free marker event signalling a page transition by its type alone.
 */
package hdn.android.countdown.eventbus;

public class PageTransitionEvent {
}
