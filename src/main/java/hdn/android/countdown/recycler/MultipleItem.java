/*
 * Holds one row of a mixed list: either an event row with type EVENT and an Event, or an ad row
 * with type AD and no event. Instances are immutable once built. getItemType is what the
 * multi-type adapter uses to choose each row's layout.
 */
package hdn.android.countdown.recycler;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import hdn.android.countdown.domain.Event;

public class MultipleItem implements MultiItemEntity {
	public static final int EVENT = 1;
	public static final int AD = 2;

	public Event getEvent() {
		return event;
	}

	private final Event event;
	private final int itemType;


	private MultipleItem(Builder builder) {
		event = builder.event;
		itemType = builder.itemType;
	}

	/**
	 * Ad items carry a null event; the adapter's tick skips rows whose event is null.
	 */
	public static MultipleItem newAdInstance() {
		return newBuilder()
				.withItemType(AD)
				.build();
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Copies both fields, so a changed copy can be built without altering the original.
	 */
	public static Builder newBuilder(MultipleItem copy) {
		Builder builder = new Builder();
		builder.event = copy.event;
		builder.itemType = copy.itemType;
		return builder;
	}

	@Override
	public int getItemType() {
		return itemType;
	}

	public static final class Builder {
		private Event event;
		/**
		 * Defaults to 0, which is neither EVENT nor AD, unless withItemType is called.
		 */
		private int itemType;

		private Builder() {
		}


		public Builder withEvent(Event val) {
			event = val;
			return this;
		}

		public Builder withItemType(int val) {
			itemType = val;
			return this;
		}

		public MultipleItem build() {
			return new MultipleItem(this);
		}
	}
}
