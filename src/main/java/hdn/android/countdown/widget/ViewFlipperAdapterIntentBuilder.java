/*
 * Assembles the Intent that points a widget's remote view flipper at a service class. It packs
 * widget id, flipper resource, child count, font, color and delta into extras under the public key
 * constants. Fields left unset go out as 0, or null for the font.
 */
package hdn.android.countdown.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ViewFlipperAdapterIntentBuilder {
    public static final String VIEW_FLIPPER_RESOURCE = "VIEW_FLIPPER_RESOURCE";
    public static final String VIEW_FLIPPER_NUM_VIEWS = "VIEW_FLIPPER_NUM_VIEWS";
    public static final String VIEW_FLIPPER_FONT = "VIEW_FLIPPER_FONT";
    public static final String VIEW_FLIPPER_COLOR = "VIEW_FLIPPER_COLOR";
    public static final String VIEW_FLIPPER_DELTA = "VIEW_FLIPPER_DELTA";
    private Class targetClass;
    private Context context;
    private int widgetId;
    private int resource;
    private int delta;
    private int numViews;
    private String font;
    private int color;

    private ViewFlipperAdapterIntentBuilder(final Context context, final Class targetClass) {
        this.context = context;
        this.targetClass = targetClass;
    }

    public static ViewFlipperAdapterIntentBuilder newInstance(final Context context, final Class target) {
        return new ViewFlipperAdapterIntentBuilder(context, target);
    }

    public ViewFlipperAdapterIntentBuilder withWidgetId(final int widgetId) {
        this.widgetId = widgetId;
        return this;
    }

    public ViewFlipperAdapterIntentBuilder withResource(final int resourceId) {
        this.resource = resourceId;
        return this;
    }

    public ViewFlipperAdapterIntentBuilder withDelta(final int delta) {
        this.delta = delta;
        return this;
    }

    public ViewFlipperAdapterIntentBuilder withNumViews(final int numViews) {
        this.numViews = numViews;
        return this;
    }

    public ViewFlipperAdapterIntentBuilder withFont(final String font) {
        this.font = font;
        return this;
    }

    public ViewFlipperAdapterIntentBuilder withColor(final int color) {
        this.color = color;
        return this;
    }

    public Intent build() {
        // An explicit intent naming the target class, so it reaches only that component.
        Intent intent = new Intent(this.context, this.targetClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
        intent.putExtra(VIEW_FLIPPER_RESOURCE, this.resource);
        intent.putExtra(VIEW_FLIPPER_NUM_VIEWS, this.numViews);
        intent.putExtra(VIEW_FLIPPER_FONT, this.font);
        intent.putExtra(VIEW_FLIPPER_COLOR, this.color);
        intent.putExtra(VIEW_FLIPPER_DELTA, this.delta);
        // Stamps the build time, so two intents built with the same settings still differ in their
        // extras.
        intent.putExtra("INIT_TIME", System.currentTimeMillis());
        // The data URI is made from the intent itself, extras included, before it is set.
        // Intent.filterEquals ignores extras but compares data, so intents differing only in
        // widget id, settings or INIT_TIME are not treated as the same.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }
}
