/*
 * Contract for actions: a name string, an optional payload and a creation time.
 */
package hdn.android.countdown.eventbus;

public interface Action {
	String getAction();

	Object getData();

	long getTimestamp();
}
