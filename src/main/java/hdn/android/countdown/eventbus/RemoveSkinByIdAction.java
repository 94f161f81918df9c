/*
 * Action requesting removal of a skin by document id; it implements Action directly, so it records
 * its own construction timestamp, and the id is the payload.
 */
package hdn.android.countdown.eventbus;

public class RemoveSkinByIdAction implements Action {
	public static String REMOVE_SKIN_BY_ID = "REMOVE_SKIN_BY_ID";
	public final String docId;
	public final long timestamp;

	public RemoveSkinByIdAction(String docId) {
		this.docId = docId;
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	public String getAction() {
		return REMOVE_SKIN_BY_ID;
	}

	@Override
	public Object getData() {
		return docId;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
