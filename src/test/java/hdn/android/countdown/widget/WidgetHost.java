/*
 * Runs the widget tests' system side under Robolectric. The constructor reads the provider's
 * appwidget meta-data XML and registers a hand-built AppWidgetProviderInfo with the shadow
 * manager. It then binds a fresh id and broadcasts the first update. Every later call (configure,
 * startService, tickUntil, tap, imageUri, remove) works on that same id and info, so a host must
 * be constructed before any of them. The two nested shadows only take effect when a test lists
 * them in its @Config shadows. Without PartialUpdates, view() does not reflect partial updates,
 * and without ProviderImages, imageUri() fails its cast.
 */
package hdn.android.countdown.widget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import hdn.android.countdown.R;
import hdn.android.countdown.provider.WidgetImageProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadow.api.Shadow;
import org.xmlpull.v1.XmlPullParser;

/** Plays the launcher's part in widget tests: places a widget as the system does, runs its configure screen, shows its updates. */
public class WidgetHost {
    /**
     * Shared by all hosts in the JVM and incremented per construction, so each host gets its own
     * id: the first gets 100, the next 101.
     */
    private static int nextId = 100;
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Filled in once by the constructor. configure() later needs its configure component, and
     * remove() needs its provider.
     */
    AppWidgetProviderInfo info;
    int id;

    /** Binds a new widget to the provider as described by its manifest meta-data and sends the system's first update. */
    public WidgetHost(Class<?> provider) throws Exception {
        // a device creates the app's providers when its process starts; Robolectric only on first use
        Robolectric.setupContentProvider(WidgetImageProvider.class, "hdn.android.countdown");
        // The info is built by hand from the receiver's meta-data instead of being read back from
        // the manager, because the shadow manager only knows providers that are added to it.
        info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // Loads the XML resource that the provider's manifest entry names under
        // android.appwidget.provider.
        XmlResourceParser xml = app.getPackageManager().getReceiverInfo(info.provider, android.content.pm.PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips the prolog up to the root element so that the attribute set below reads the root's
        // attributes. This relies on the XML having a root element.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        AttributeSet attrs = Xml.asAttributeSet(xml);
        // Index 0 is the only attribute requested by attr(). A missing attribute yields 0 pixels.
        info.minWidth = attr(attrs, android.R.attr.minWidth).getDimensionPixelSize(0, 0);
        info.minHeight = attr(attrs, android.R.attr.minHeight).getDimensionPixelSize(0, 0);
        // A missing initialLayout yields resource id 0.
        info.initialLayout = attr(attrs, android.R.attr.initialLayout).getResourceId(0, 0);
        // If the meta-data has no configure attribute, getString gives null and the ComponentName
        // constructor throws, so this host only suits providers that name a configure activity.
        info.configure = new ComponentName(app, attr(attrs, android.R.attr.configure).getString(0));
        shadowOf(manager).addInstalledProvider(info);
        id = nextId++;
        // After binding, the shadow manager can attach views to this id when the provider updates
        // it.
        shadowOf(manager).bindAppWidgetId(id, info.provider);
        // Targets only this provider and only the new id, the way the system announces a newly
        // placed widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Broadcasts are delivered on the main looper. Idling it runs the provider's receiver
        // before the constructor returns.
        ShadowLooper.idleMainLooper();
    }

    private TypedArray attr(AttributeSet attrs, int attr) {
        // Asks for one attribute at a time, so the resulting TypedArray always holds it at index
        // 0.
        return app.getResources().obtainAttributes(attrs, new int[]{attr});
    }

    /** Opens the provider's configure activity for this widget. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> configure() throws Exception {
        // Carries the widget id in the same extra a launcher uses when it starts a configure
        // activity.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The activity class comes from the meta-data, so the caller's T must match it. A mismatch
        // surfaces as a ClassCastException where the result is used. setup() drives the activity
        // through create, start and resume.
        return Robolectric.buildActivity((Class<T>) Class.forName(info.configure.getClassName()), intent).setup();
    }

    /** Starts the service the provider asked for, as the system would. */
    public void startService() {
        // Takes the oldest service start recorded by the shadow application and consumes it. It is
        // null if nothing asked for one.
        Intent started = shadowOf(app).getNextStartedService();
        // Always builds WidgetUpdateService, whatever component the recorded intent names. It then
        // delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
    }

    /** Removes the widget from the home screen. */
    public void remove() {
        // Sends the single-id extra, because AppWidgetProvider reads a deleted id from
        // EXTRA_APPWIDGET_ID.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
    }

    public View view() {
        // This is the view inflated from the last full update for this id. It is null until the
        // provider has pushed one.
        return shadowOf(manager).getViewFor(id);
    }

    /** Lets the widget tick (main looper clock and real time) until the condition holds. */
    public void tickUntil(String what, Callable<Boolean> condition) throws Exception {
        // Allows 60 rounds. Each round advances the looper clock by 1 s and sleeps 250 ms of real
        // time, so the wait ends after about 60 looper seconds or 15 wall-clock seconds.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // view() is checked first, so a condition may dereference view() without a null check
            // of its own. An exception thrown by the condition ends the wait.
            if (view() != null && condition.call()) {
                return;
            }
            // The real sleep gives work on other threads time to finish, which advancing the
            // looper clock alone does not.
            Thread.sleep(250);
        }
        fail("timed out waiting for " + what);
    }

    /** Taps the widget and answers the activity it started. */
    public Intent tap() {
        // Clicks the widget's root view, which fires the click intent the provider set on it
        // through RemoteViews. Idling then lets the start be recorded.
        view().findViewById(R.id.countdownWidget).performClick();
        ShadowLooper.idleMainLooper();
        // Each call consumes the oldest recorded activity start, so successive taps return
        // successive starts. It returns null when the tap started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Answers the content URI the widget's countdown image was loaded from. */
    public Uri imageUri() {
        // Shadow.extract only yields a ProviderImages when that shadow is configured for the test.
        // The uri is null if setImageURI was never called on the view.
        return ((ProviderImages) Shadow.extract(view().findViewById(R.id.countdown))).uri;
    }

    /** Applies partial widget updates to the host view, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Applies the partial RemoteViews onto the view that the last full update produced, so
            // view() and its children show the change.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** Loads an image URI through the content resolver with the typed open ImageDecoder uses (legacy graphics cannot decode it). */
    @Implements(ImageView.class)
    public static class ProviderImages extends ShadowView {
        @RealObject
        private ImageView real;
        /**
         * Package-private so that imageUri() can read the last URI requested.
         */
        Uri uri;

        @Implementation
        protected void setImageURI(Uri uri) throws Exception {
            // The URI is kept before opening, so imageUri() reports it even if opening or decoding
            // then fails.
            this.uri = uri;
            AssetFileDescriptor image = real.getContext().getContentResolver().openTypedAssetFileDescriptor(uri, "image/*", null);
            // decodeStream gives null for data it cannot decode, which leaves the ImageView
            // without a drawable. The tests then wait in vain for one.
            real.setImageBitmap(BitmapFactory.decodeStream(image.createInputStream()));
        }
    }
}
