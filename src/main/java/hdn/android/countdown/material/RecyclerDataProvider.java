/*
 * Declares an indexed item source that supports moving, removing and undoing the last removal;
 * each item reports its view type, id, header and pin state, and text.
 */
package hdn.android.countdown.material;

public interface RecyclerDataProvider {
  int getCount();
  Data getItem(int index);

  void moveItem(int fromPosition, int toPosition);

  void removeItem(int position);
  int undoLastRemoval();

  interface Data {
    int getViewType();
    long getId();
    boolean isSectionHeader();

    boolean isPinned();
    void setPinned(boolean pinned);

    String getText();
  }
}
