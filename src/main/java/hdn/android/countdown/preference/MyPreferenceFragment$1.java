package hdn.android.countdown.preference;

import android.content.Intent;
import android.view.Display;

import com.kbeanie.imagechooser.api.ChosenImage;

import eu.janmuller.android.simplecropimage.CropImage;

/**
 * Runs on the UI thread. It remembers the original file path and opens the cropper sized to the
 * screen.
 */
final class MyPreferenceFragment$1
        implements Runnable {
  MyPreferenceFragment$1(MyPreferenceFragment fragment, ChosenImage chosenImage) {
    this.fragment = fragment;
    this.chosenImage = chosenImage;
  }

  final MyPreferenceFragment fragment;
  final ChosenImage chosenImage;

  public final void run() {
    // A null image does nothing.
    if (this.chosenImage != null) {
      this.fragment.imagePath = this.chosenImage.getFilePathOriginal();
      Intent intent = new Intent(this.fragment.getActivity(), CropImage.class);
      intent.putExtra("image-path", this.fragment.imagePath);
      intent.putExtra("scale", true);
      intent.putExtra("scaleUpIfNeeded", false);
      // Width and height follow the current orientation, so portrait and landscape give different
      // crop ratios.
      Display display = this.fragment.getActivity().getWindowManager().getDefaultDisplay();
      intent.putExtra("aspectX", display.getWidth());
      intent.putExtra("aspectY", display.getHeight());
      // 9835 must match the crop branch in onActivityResult.
      this.fragment.startActivityForResult(intent, 9835);
    }
  }
}
