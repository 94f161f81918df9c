/*
 * Pairs an integer widget id with one Event, held by reference; setters can replace either after
 * construction.
 */
package hdn.android.countdown.model;

public class WidgetPref {

	int widgetId;

	Event event;

	public WidgetPref(int widgetId, Event event) {
		super();
		this.widgetId = widgetId;
		this.event = event;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
}
