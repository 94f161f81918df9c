package hdn.android.countdown.pixabay;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a Pixabay search response.
 */
public class PixabayResult {
    private int totalHits;
    private List<PixabayPhoto> hits = new ArrayList<>();

    public int getTotalHits() {
        return totalHits;
    }

    public List<PixabayPhoto> getHits() {
        return hits;
    }
}
