/*
 * Inherits all widget handling from WidgetProvider; updateAll queries its widgets separately.
 */
package hdn.android.countdown.widget;

public class WidgetProviderBasic extends WidgetProvider  {
    private static final String logTag = WidgetProviderBasic.class.getSimpleName();
    
}
