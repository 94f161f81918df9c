/*
 * Robolectric tests of the background features. They cover MainActivity's drawer gallery with
 * paging and its full-size pager, and BackgroundSelectActivity returning the URL of a tapped
 * image. They also cover the datastore's background map, which maps a remote URL to a local file
 * under filesDir/backgrounds, the retry of a download that breaks off, PixabayQuery searches, and
 * CropActivity's crop and rotate output. Each test drives the UI and then uses TestUtil.waitFor on
 * asynchronous loads. Helpers find the gallery ViewHolder bound to a query position, read a loaded
 * bitmap's width, and look up a URL's local copy.
 */
package hdn.android.countdown.pixabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.TestUtil;
import hdn.android.countdown.crop.CropActivity;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.SaveEventAction;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.util.MyCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** The Backgrounds gallery, the photo pager, picking a background, its local copy, and crop. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {
    @Before
    public void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void drawerGalleryShowsProxyImagesPagesOnAndOpensThePhotoPager() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Finds the TextView reading "Backgrounds", then climbs to the RecyclerView's direct
        // child, the drawer row that is clicked.
        View item = find(activity.getWindow().getDecorView(), "Backgrounds");
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        final ViewGroup frame = (ViewGroup) activity.findViewById(R.id.content_frame);
        // Waits until position 4 is bound and its preview bitmap, recognised by its width, has
        // loaded.
        TestUtil.waitFor("previews", () -> shownPhoto(frame, 4) != null && loadedWidth(shownPhoto(frame, 4).imageView) == 9);
        // 24 editors' choice images: page 1 holds 20, scrolling to the end fetches page 2
        RecyclerView grid = (RecyclerView) frame.getChildAt(0);
        // Scrolling to the last loaded position, 19 of page 1's 20, makes the gallery fetch page
        // 2.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        TestUtil.waitFor("page 2", () -> shownPhoto(frame, 23) != null);
        // With 24 images ordered newest first, position 0 is image 24 and position 23 is image 1,
        // hence this preview URL.
        assertEquals("http://bg.example:8080/images/1_preview.png", shownPhoto(frame, 23).photo.getPreviewURL());

        grid.scrollToPosition(0);
        TestUtil.waitFor("top", () -> shownPhoto(frame, 4) != null);
        PixabayGalleryAdapter.ViewHolder tapped = shownPhoto(frame, 4);
        tapped.imageView.performClick();
        // Tapping position 4 replaces the grid with a ViewPager opened at item 4.
        TestUtil.waitFor("pager", () -> frame.getChildAt(0) instanceof ViewPager && ((ViewPager) frame.getChildAt(0)).getCurrentItem() == 4);
        final ViewPager pager = (ViewPager) frame.getChildAt(0);
        // Ready only when at least one page exists and every attached page shows the full-size
        // bitmap.
        TestUtil.waitFor("full image", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (loadedWidth((ImageView) pager.getChildAt(i)) != 48) {
                    return false;
                }
            }
            return pager.getChildCount() > 0;
        });
        ImagePagerFragment pagerFragment = (ImagePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The pager's current image is the tapped photo's web-format URL, not its preview URL.
        assertEquals(tapped.photo.getWebformatURL(), pagerFragment.getCurrentImage());

        // Back removes the pager, and the grid must come back with position 4 bound again.
        activity.onBackPressed();
        TestUtil.waitFor("grid again", () -> shownPhoto(frame, 4) != null);
    }

    @Test
    public void backgroundSelectReturnsTheTappedImage() throws Exception {
        BackgroundSelectActivity activity = Robolectric.buildActivity(BackgroundSelectActivity.class).setup().visible().get();
        final ViewGroup frame = (ViewGroup) activity.findViewById(R.id.content_frame);
        TestUtil.waitFor("previews", () -> shownPhoto(frame, 0) != null);
        shownPhoto(frame, 0).imageView.performClick();

        // A single tap finishes the activity with RESULT_OK and the web-format URL under
        // "selected_background".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // order=latest: the newest editors' choice image (id 24) comes first
        assertEquals("http://bg.example:8080/images/24_web.png", shadowOf(activity).getResultIntent().getStringExtra("selected_background"));
    }

    @Test
    public void eventBackgroundIsDownloadedMappedAndShownInItsRow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final String url = "http://bg.example:8080/images/6_web.png";
        // The event is not saved here; posting SaveEventAction on the default EventBus is what
        // stores it and starts the download of its background.
        Event event = new Event("Beach", System.currentTimeMillis() + 86400000L);
        event.setBackgroundImage(url);
        EventBus.getDefault().post(new SaveEventAction(event));

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The download runs asynchronously; the background map gains an entry mapping the URL to a
        // local file URI once it completes.
        TestUtil.waitFor("local copy", () -> !android.text.TextUtils.isEmpty(localCopy(url)));
        File file = new File(Uri.parse(localCopy(url)).getPath());
        assertTrue(file.getPath().startsWith(new File(activity.getFilesDir(), "backgrounds").getPath()));
        assertEquals(48, BitmapFactory.decodeFile(file.getPath()).getWidth());
        // Passes once any attached row's background view shows the downloaded 48-pixel-wide
        // bitmap.
        TestUtil.waitFor("row background", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (loadedWidth((ImageView) list.getChildAt(i).findViewById(R.id.background)) == 48) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aBrokenOffDownloadIsRetried() throws Exception {
        final int[] requests = {0};
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // the first answer breaks off after 3 of the 100 bytes it announces
            exchange.sendResponseHeaders(200, requests[0]++ == 0 ? 100 : 3);
            exchange.getResponseBody().write("png".getBytes());
            exchange.close();
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bg.png";
        try {
            // With no local copy yet, getLocalBackground answers the remote URL itself; the copy
            // is expected to appear afterwards.
            assertEquals(url, CountdownUtils.getLocalBackground(url));
            TestUtil.waitFor("local copy", () -> localCopy(url) != null);
        } finally {
            // Stopping in finally frees the port even when the wait fails.
            server.stop(0);
        }
        // Exactly two requests: the broken one and one retry.
        assertEquals(2, requests[0]);
        // The stored file holds the complete second answer.
        assertEquals("png", new Scanner(new File(Uri.parse(localCopy(url)).getPath())).next());
    }

    @Test
    public void searchFindsTaggedImagesAndNoHitsGiveAnEmptyGrid() throws Exception {
        // done[0] counts successes and done[1] errors, so their sum shows that both queries have
        // answered.
        final int[] done = new int[2];
        MyCallback callback = new MyCallback() {
            public void onSuccess() {
                done[0]++;
            }

            public void onError() {
                done[1]++;
            }
        };
        PixabayQuery city = PixabayQuery.newBuilder().withSearchString("blue city").build();
        PixabayQuery none = PixabayQuery.newBuilder().withSearchString("unicorn").build();
        city.startQuery(callback);
        none.startQuery(callback);
        TestUtil.waitFor("answers", () -> done[0] + done[1] == 2);
        // A search with no hits still ends in onSuccess, not onError.
        assertEquals(2, done[0]);
        assertEquals(1, city.getItemCount());
        assertEquals("http://bg.example:8080/images/30_web.png", city.getItem(0).getWebformatURL());
        // An adapter over the query with no hits has no items, which is the empty grid.
        assertEquals(0, new PixabayGalleryAdapter(none, R.layout.pixabay_gallery_item, null).getItemCount());
    }

    @Test
    public void cropToASmallerFrameSavesTheFramedPartAsASmallerFile() throws Exception {
        Bitmap source = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 120; y++) {
                // Colours depend on both coordinates, so a pixel compared later shows where in the
                // source it came from.
                source.setPixel(x, y, Color.rgb(x * 3, y * 2, (x * y) % 256));
            }
        }
        // The source sits in filesDir/backgrounds, the directory the cropped file is later
        // expected in.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backgrounds");
        dir.mkdirs();
        File sourceFile = new File(dir, "picked.png");
        try (FileOutputStream out = new FileOutputStream(sourceFile)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra(CropActivity.CROP_IMAGE_URL_KEY, Uri.fromFile(sourceFile).toString());
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().visible().get();
        final CropImageView view = (CropImageView) activity.findViewById(R.id.cropImageView);
        TestUtil.waitFor("image", () -> view.getImageBitmap() != null);

        // drag the frame's bottom-right corner a quarter of the way in
        Drawable d = view.getDrawable();
        // Maps the drawable's bounds through the image matrix and adds the padding, giving the
        // image's rectangle in view coordinates.
        RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        view.getImageMatrix().mapRect(image);
        image.offset(view.getPaddingLeft(), view.getPaddingTop());
        // Dragging the corner to three quarters of each side shrinks the frame to 80×3/4 = 60 by
        // 120×3/4 = 90 source pixels.
        float x = image.left + image.width() * 3 / 4, y = image.top + image.height() * 3 / 4;
        touch(view, MotionEvent.ACTION_DOWN, image.right, image.bottom);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        activity.findViewById(R.id.crop).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getParcelableExtra(CropActivity.CROP_IMAGE_RESULT);
        File cropped = new File(result.getPath());
        assertEquals(dir, cropped.getParentFile());
        Bitmap out = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(60, out.getWidth());
        assertEquals(90, out.getHeight());
        // Pixel (59, 89) matching the source shows the crop kept the top-left part at its origin.
        assertEquals(source.getPixel(59, 89), out.getPixel(59, 89));
        assertTrue(cropped.length() < sourceFile.length());

        // turned right, the whole picture turns with its pixels
        activity.findViewById(R.id.rotateRight).performClick();
        activity.findViewById(R.id.crop).performClick();
        Uri turnedUri = shadowOf(activity).getResultIntent().getParcelableExtra(CropActivity.CROP_IMAGE_RESULT);
        Bitmap turned = BitmapFactory.decodeFile(turnedUri.getPath());
        assertEquals(120, turned.getWidth());
        // Turning clockwise sends source (x, y) to (119 − y, x), so (10, 119) lands at (0, 10),
        // and the width becomes the source height of 120.
        assertEquals(source.getPixel(10, 119), turned.getPixel(0, 10));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant for each event.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String localCopy(String url) {
        // Null while the URL has no local copy in the datastore's background map.
        return CountdownApplication.getInstance().getDatastore().getBackgroundMap().getProperty(url);
    }

    private static int loadedWidth(ImageView view) {
        // 0 for a null view, a missing drawable, or a drawable that is not a BitmapDrawable.
        Drawable d = view == null ? null : view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    /** The grid row bound to the query position, with its photo, when it is on screen. */
    private static PixabayGalleryAdapter.ViewHolder shownPhoto(ViewGroup frame, int position) {
        // Null while the frame shows something other than the grid, such as the pager.
        if (!(frame.getChildAt(0) instanceof RecyclerView)) {
            return null;
        }
        RecyclerView grid = (RecyclerView) frame.getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            // Matches on the ViewHolder kept in the row's tag; a holder whose photo is not yet
            // bound does not count.
            if (tag instanceof PixabayGalleryAdapter.ViewHolder && ((PixabayGalleryAdapter.ViewHolder) tag).position == position
                    && ((PixabayGalleryAdapter.ViewHolder) tag).photo != null) {
                return (PixabayGalleryAdapter.ViewHolder) tag;
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        // contentEquals compares against the CharSequence, so styled text with the same characters
        // also matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
