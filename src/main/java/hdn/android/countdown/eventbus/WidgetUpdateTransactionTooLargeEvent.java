package hdn.android.countdown.eventbus;

/**
 * Widget update transaction was too large.
 */
public class WidgetUpdateTransactionTooLargeEvent {
	/**
	 * Identifies the widget whose update was too large. Unlike the store events, it keeps no
	 * timestamp.
	 */
	public final int widgetId;
	
	public WidgetUpdateTransactionTooLargeEvent(int widgetId) {
		this.widgetId = widgetId;
	}
}
