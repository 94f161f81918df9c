/*
 * Preference row that shows an image for a stored file name. The name is kept in imageUrl.
 * Whichever comes last, binding the row or calling setImageUrl, pushes it into the row's ImageView
 * through setViewBackground. That method resolves a local path and loads it with Picasso, or
 * clears the image when no path results.
 */
package hdn.android.countdown.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.util.CountdownUtils;

public class ImagePreference extends Preference {

  /**
   * Found when the row is bound and null until then, so setImageUrl before binding only stores the
   * name.
   */
  private ImageView imageView;

  private String imageUrl;

  public ImagePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImagePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onBindView(View view) {
    imageView = (ImageView) view.findViewById(R.id.imageView);
    if (imageView != null){
      setViewBackground(imageView, imageUrl, false);
    }
    super.onBindView(view);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    return super.onCreateView(parent);
  }

  public ImageView getImageView() {
    return imageView;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
    if (this.imageView != null){
      setViewBackground(imageView, imageUrl, false);
    }
  }

  /**
   * isTemp is passed on to getLocalBackground to choose which local file is resolved. A null or
   * empty result clears the drawable instead of starting a load.
   */
  public static void setViewBackground(ImageView view, String imageFile, boolean isTemp){
    if (view == null){
      throw new IllegalArgumentException("view argument can't be null");
    }

    String bg = CountdownUtils.getLocalBackground(imageFile, isTemp);

    if (TextUtils.isEmpty(bg)){
      view.setImageDrawable(null);
    } else {
      // Skips Picasso's memory cache, so a file rewritten under the same path is read again;
      // centerInside with fit scales the image to the view's size.
      CountdownApplication.getInstance().getPicasso()
          .load(bg)
          .centerInside().fit()
          .memoryPolicy(MemoryPolicy.NO_CACHE)
          .into(view);
    }
  }
}
