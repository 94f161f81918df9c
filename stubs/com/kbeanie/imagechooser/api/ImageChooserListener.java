// Stand-in for image-chooser-library api.ImageChooserListener: told the picked image or an error.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
