/*
 * Contract for published events: a name string, an untyped payload and a timestamp.
 */
package hdn.android.countdown.eventbus;

public interface StoreEvent {
	String getName();
	
	Object getData();
	
	long getTimestamp();
}
