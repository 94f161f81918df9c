/*
 * Action that sets one string property, holding its key and value plus a creation timestamp.
 */
package hdn.android.countdown.eventbus;

public class UpdatePropertyAction implements Action {
	public static String UPDATE_PROPERTY = "UPDATE_PROPERTY";
	public final String key;
	public final String value;
	public final long timestamp = System.currentTimeMillis();
	
	public UpdatePropertyAction(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String getAction() {
		return UPDATE_PROPERTY;
	}
	
	@Override
	public Object getData() {
		// Only the value is returned here, so a handler must read the key field to know which
		// property the value belongs to.
		return value;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
