/*
 * Store event about one app widget: getData boxes the int widgetId into an Integer, and
 * getTimestamp is not overridden here.
 */
package hdn.android.countdown.eventbus;

/**
 * Published when any widget is unlocked.
 */
public class WidgetUnlocked extends BaseStoreEvent {
	public static final String WIDGET_UNLOCKED = "WIDGET_UNLOCKED";
	public final int widgetId;
	
	public WidgetUnlocked(int widgetId) {
		this.widgetId = widgetId;
	}
	
	@Override
	public String getName() {
		return WIDGET_UNLOCKED;
	}
	
	@Override
	public Object getData() {
		return widgetId;
	}
}
