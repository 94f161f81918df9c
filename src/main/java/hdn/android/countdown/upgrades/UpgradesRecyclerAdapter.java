/*
 * Feeds UpgradeItem rows into a RecyclerView: addAll replaces the adapter's own list and
 * refreshes, onCreateViewHolder inflates the upgrade_item layout, and each holder's bindItem fills
 * title, description, price or owned label, referral cost and preview image from one item.
 */
package hdn.android.countdown.upgrades;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.thefinestartist.utils.content.Res;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpgradesRecyclerAdapter extends RecyclerView.Adapter<UpgradesRecyclerAdapter.UpgradeViewHolder> {
  private RecyclerView recyclerView;
  static final String logTag = UpgradesRecyclerAdapter.class.getName();

  /**
   * Owned by the adapter and filled only by addAll, so callers' lists are copied rather than held;
   * the UpgradeItem objects themselves are shared.
   */
  protected final List<UpgradeItem> data = new ArrayList<>();

  public UpgradesRecyclerAdapter() {
    super();
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;
  }

  public class UpgradeViewHolder extends RecyclerView.ViewHolder {
    public final TextView descriptionTv, titleTv;
    public final Button priceButton, referralButton;
    public final ImageView previewImage;
    private UpgradeItem item;

    public UpgradeViewHolder(View view) {
      super(view);
      previewImage = (ImageView) view.findViewById(R.id.previewImage);
      titleTv = (TextView) view.findViewById(R.id.title);
      descriptionTv = (TextView) view.findViewById(R.id.description);
      priceButton = (Button) view.findViewById(R.id.cost);
      referralButton = (Button) view.findViewById(R.id.referral_cost);    }

    public void bindItem(UpgradeItem item) {
      this.item = item;
      titleTv.setText(item.getTitle());
      descriptionTv.setText(item.getDescription());

      // Holders are recycled, so both buttons get a listener or null on every bind; otherwise an
      // owned row could keep a purchase handler from an unowned item bound earlier.
      priceButton.setText(item.isHasUpgrade() ? Res.getString(R.string.owned) : item.getPrice());
      priceButton.setOnClickListener(item.isHasUpgrade() ? null : item.getOnClickListener());
      // The referral button shows the sku's required count from SKU_REFERRAL_VALUES followed by
      // the referrals label, and is hidden once the upgrade is owned.
      String referralRequired = String.valueOf(CountdownConstants.SKU_REFERRAL_VALUES.get(item.getSku()))
              + " " + Res.getString(R.string.referrals_label);
      referralButton.setText(referralRequired);
      referralButton.setOnClickListener(item.isHasUpgrade() ? null : item.getOnClickListener());
      referralButton.setVisibility(item.isHasUpgrade() ? View.GONE : View.VISIBLE);
      // Loading goes through the application's shared Picasso instance; rows without an image URL
      // skip it.
      if (!TextUtils.isEmpty(item.getImageUrl())) {
        CountdownApplication.getInstance().getPicasso()
                .load(item.getImageUrl())
                .into(previewImage);
      }
    }

    public UpgradeItem getUpgradeItem() {
      return item;
    }
  }

  @Override
  public UpgradeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // create a new view
    View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.upgrade_item, parent, false);
    UpgradeViewHolder vh = new UpgradeViewHolder(v);
    return vh;
  }

  @Override
  public void onViewAttachedToWindow(UpgradeViewHolder holder) {
    super.onViewAttachedToWindow(holder);
  }


  @Override
  public void onBindViewHolder(UpgradeViewHolder viewHolder, int position) {
    // Positions outside the list leave the holder untouched.
    if (position >= 0 && position < data.size()) {
      final UpgradeItem item = data.get(position);
      viewHolder.bindItem(item);
    }

  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  public void addAll(Collection<UpgradeItem> items) {
    // Clearing first makes this a replace, not an append; an empty collection empties the list.
    data.clear();
    data.addAll(items);
    notifyDataSetChanged();
  }

}
