package hdn.android.countdown.pixabay;

/**
 * One hit of a Pixabay search: a small preview and the larger web-format image.
 */
public class PixabayPhoto {
    private String previewURL;
    private String webformatURL;

    public String getPreviewURL() {
        return previewURL;
    }

    public String getWebformatURL() {
        return webformatURL;
    }
}
