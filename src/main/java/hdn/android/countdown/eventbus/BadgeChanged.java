/*
 * Store event announcing an updated Badge under the BADGE_UPDATED name; it inherits the base
 * timestamp of 0, so it carries no time.
 */
package hdn.android.countdown.eventbus;

import hdn.android.countdown.domain.Badge;

public class BadgeChanged extends BaseStoreEvent {
	public static final String BADGE_UPDATED = "BADGE_UPDATED";
	public final Badge badge;

	public BadgeChanged(Badge badge) {
		this.badge = badge;
	}

	@Override
	public String getName() {
		return BADGE_UPDATED;
	}

	@Override
	public Object getData() {
		return badge;
	}
}
