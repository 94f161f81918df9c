/*
 * Inherits all widget handling from WidgetProvider; updateAll queries its widgets separately.
 */
package hdn.android.countdown.widget;

public class WidgetProviderPremium extends WidgetProvider  {
    private static final String logTag = WidgetProviderPremium.class.getSimpleName();
    
}
