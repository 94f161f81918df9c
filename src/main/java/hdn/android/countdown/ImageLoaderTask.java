/*
 * Runs as an AsyncTask: doInBackground returns the bitmap from the fragment's imageCache or else
 * fetches the URL with the app's OkHttp client and decodes it. onPostExecute then sets the result
 * on the view on the main thread. Only urls[0] is used.
 */
package hdn.android.countdown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the promotion panel image of the older upgrades screen into its view, keeping it in the
 * fragment's image cache.
 */
class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
    static final String TAG = ImageLoaderTask.class.getName();

    private final UpgradesFragment fragment;
    private final ImageView imageView;

    ImageLoaderTask(UpgradesFragment fragment, ImageView imageView) {
        this.fragment = fragment;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = fragment.imageCache.get(urls[0]);
        if (bitmap == null) {
            // try-with-resources closes the stream even if decoding fails; an IOException is
            // logged and leaves the bitmap null.
            try (InputStream in = CountdownApplication.getInstance().getHttpClient()
                    .newCall(new Request.Builder().url(urls[0]).build()).execute().body().byteStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w(TAG, "panel image " + urls[0], e);
            }
            // A null result from a failed fetch or undecodable data is not cached, so a later task
            // retries.
            if (bitmap != null) {
                fragment.imageCache.put(urls[0], bitmap);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap leaves whatever image the view already shows.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
