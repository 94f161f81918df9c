/*
 * Action storing a Badge under a key; getData returns only the Badge, so the key must be read from
 * its field.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Badge;

public class PutBadgeAction extends BaseAction {
	public static String PUT_BADGE = "PUT_BADGE";
	public final String key;
	public final Badge badge;

	public PutBadgeAction(String key, Badge badge) {
		this.key = key;
		this.badge = badge;
	}

	@Override
	public String getAction() {
		return PUT_BADGE;
	}

	@Override
	public Object getData() {
		return badge;
	}
}
