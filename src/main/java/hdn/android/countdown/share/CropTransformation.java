/*
 * A Picasso transformation that scales an image to cover a target size and crops the overflow,
 * choosing the vertical crop position from screenshot measurements. transform computes one uniform
 * scale and centres the image horizontally. It offsets the image vertically by a fraction taken
 * from the measurements, then draws it into a new bitmap. Finally it recycles the source, as
 * Picasso expects when a transformation returns a new bitmap.
 */
package hdn.android.countdown.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.picasso.Transformation;

import hdn.android.countdown.CountdownApplication;

public class CropTransformation implements Transformation {

	private static final String TAG = CropTransformation.class.getName();
	private int mWidth;
	private int mHeight;
	private ScreenshotMeasurements screenshotMeasurements;

	public CropTransformation(int width, int height, ScreenshotMeasurements screenshotMeasurements) {
		mWidth = width;
		mHeight = height;
		this.screenshotMeasurements = screenshotMeasurements;

	}

	@Override
	public Bitmap transform(Bitmap source) {

		// A zero width or height means the source size is used; the replacement is stored in the
		// field, so key() and later calls on this instance see it.
		mWidth = mWidth == 0 ? source.getWidth() : mWidth;
		mHeight = mHeight == 0 ? source.getHeight() : mHeight;

		if (screenshotMeasurements == null) { // just crop out to a reasonable quarter height view
			// This default is kept in the field, so later calls on the same instance reuse it.
			screenshotMeasurements = ScreenshotMeasurements.newBuilder().withWidth(source.getWidth())
					.withHeight(source.getWidth() / 4).withTopMargin(source.getWidth() / 4).build();
		}

		// scale the source so that it fills the whole wxh destination bitmap
		float scale = Math.max((float) mWidth / source.getWidth(),
				(float) mHeight / source.getHeight());

		float scaledWidth = scale * source.getWidth();
		float scaledHeight = scale * source.getHeight();
		float src_left = (mWidth - scaledWidth) / 2;
		// adjust the numerator for how much of the border around the image you want in the view
		float divider = (float) (screenshotMeasurements.topMargin + (screenshotMeasurements.height / 2))
				/ source.getHeight();
		float heightDiff = mHeight - scaledHeight;
		// Example: a 1000x2000 source drawn into 500x500 gives scale 0.5, a 500x1000 scaled image
		// and src_left 0. The default measurements give divider (250+125)/2000 = 0.1875, so
		// src_top = -500*0.1875 = -93.75 and the top 93.75 scaled pixels are cut off.
		float src_top = (mHeight - scaledHeight) * divider;

		Gson gson = CountdownApplication.getInstance().getGson();
		Log.d(TAG, "CropTransformation " + divider + " " + src_top + " " + heightDiff +
				gson.toJson(screenshotMeasurements));
		// The rect can reach past the destination bounds; the canvas clips whatever lies outside
		// the bitmap.
		RectF rect = new RectF(src_left, src_top, src_left + scaledWidth,
				src_top + scaledHeight);
		Bitmap dest = Bitmap.createBitmap(mWidth, mHeight, source.getConfig());

		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		canvas.drawBitmap(source, null, rect, paint);
		source.recycle();
		return dest;
	}

	@Override
	public String key() {
		return "CropTransformation" + "(width=" + mWidth + ", height=" + mHeight + ")";
	}
}
