/*
 * Shows the in-app upgrades the user can buy: on view creation it asks the billing helper for
 * inventory of the configured skus, and when the query finishes it builds one UpgradeItem per sku
 * that has store details and hands them to the recycler adapter. Each item's click handler either
 * starts a purchase or shows a referral dialog. While resumed it listens on the event bus,
 * updating owned state when an app feature changes and acknowledging the upgrades badge once with
 * a congratulation dialog.
 */
package hdn.android.countdown.upgrades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.thefinestartist.utils.content.Res;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.MainActivity;
import hdn.android.countdown.R;
import hdn.android.countdown.domain.Badge;
import hdn.android.countdown.domain.Event;
import hdn.android.countdown.eventbus.AppFeatureChanged;
import hdn.android.countdown.eventbus.BadgeChanged;
import hdn.android.countdown.eventbus.PutBadgeAction;
import hdn.android.countdown.eventbus.QueryBadgeAction;
import hdn.android.countdown.material.CountdownActivity2;
import hdn.android.countdown.util.IabHelper;
import hdn.android.countdown.util.IabResult;
import hdn.android.countdown.util.Inventory;
import hdn.android.countdown.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class UpgradesFragment extends Fragment implements
        View.OnClickListener,
        IabHelper.QueryInventoryFinishedListener {

  public static final String HTTP_CLOUDFRONT_FNCD_NET = "http://images.example/";
  static final String logTag = UpgradesFragment.class.getName();

  private RecyclerView.LayoutManager layoutManager;
  private UpgradesRecyclerAdapter adapter;
  private RecyclerView recyclerView;
  private IabHelper iabHelper;
  private CountdownApplication app;
  private ProgressBar progressBar;
  private ArrayList<UpgradeItem> upgradeItems = new ArrayList<>();
  /**
   * The order of this list decides the order of rows on screen, since items are built by walking
   * it.
   */
  static final List<String> skuList = CountdownConstants.IN_APP_SKU_LIST;
  /**
   * Maps each sku to its preview image; as a bimap, building it fails if any key or any value
   * repeats, and a sku missing here gives a null image URL, which the adapter skips loading.
   */
  public static final ImmutableMap<String, String> imageMap = new ImmutableBiMap.Builder<String, String>()
          .put("font.romantiques","http://images.example/romantiques-font.png")
          .put("font.idroid","http://images.example/idroid-font.png")
          .put("font.freshman","http://images.example/freshman-font.png")
          .put("bundle.fonts345","http://images.example/bundle-fonts.png")
          .put("bundle.fonts345_adremove","http://images.example/bundle-fonts-remove_ads.png")
          .put("cloud.backup","http://images.example/cloud_backup.png")
          .put("remove_ads.test","http://images.example/remove_ads.png")
          .put("widget.premium", "http://images.example/widget_premium.png")
          .build();
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = CountdownApplication.getInstance();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_upgrades, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // An IllegalStateException from starting the query ends the spinner and shows its message,
    // leaving the list empty.
    iabHelper = app.getIabHelper();
    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

    Log.d(logTag, "query inventory");
    try {
      progressBar.setVisibility(View.VISIBLE);
      iabHelper.queryInventoryAsync(true, skuList, this);
    }catch(IllegalStateException e ){
      progressBar.setVisibility(View.GONE);
      Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
    }
    // The adapter starts empty; rows appear only when onQueryInventoryFinished passes it items.
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    layoutManager = new LinearLayoutManager(getContext());
    adapter = new UpgradesRecyclerAdapter();
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(
            Res.getDimensionPixelSize(R.dimen.fncd_upgrades_separator_padding)));
  }

  @Override
  public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
    Log.d(logTag, "onQueryInventoryFinished");
    // The query answers asynchronously, so the fragment may already be detached; touching views or
    // getActivity() is then skipped.
    if (!isAdded()) {
      return;
    }
    progressBar.setVisibility(View.GONE);
    if (!result.isSuccess()) {
      // A failed query only shows the store's message; the list stays as it was.
      Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
      Log.d(logTag, " query inventory error " + result.getMessage());
    } else {
      ArrayList<UpgradeItem> items = new ArrayList<>();
      // Skus the store returned no details for are dropped, so for example five listed skus with
      // three known yield three rows in list order.
      for (final String sku : skuList) {
        SkuDetails details = inventory.getSkuDetails(sku);
        if (details != null) {
          UpgradeItem item = null;
          // Owned state comes from the application, not from the inventory, so rows agree with the
          // same source that the AppFeatureChanged handler later rereads.
          UpgradeItem.Builder builder = UpgradeItem.newBuilder()
                  .setSku(sku)
                  .setPrice(details.getPrice())
                  .setHasUpgrade(app.hasUpgrade(sku))
                  .setTitle(details.getTitle())
                  .setDescription(details.getDescription())
                  .setOnClickListener(
                          new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                  // The same listener is set on both the price and referral
                                  // buttons, so the clicked view's id picks the action; other ids
                                  // do nothing.
                                  switch (view.getId()) {
                                      case R.id.cost: {
                                          // The purchase runs against the hosting activity, whose
                                          // onActivityResult passes the result to the helper, and
                                          // completion goes to the application's listener rather
                                          // than this fragment.
                                          iabHelper.launchPurchaseFlow(getActivity(), sku, 1000, app.getPurchaseFinishedListener());
                                          break;
                                      }
                                      case R.id.referral_cost: {
                                          new AlertDialog.Builder(getContext())
                                                  .setTitle(getString(R.string.referrals_label))
                                                  .setMessage(getString(R.string.referral_tip))
                                                  .setPositiveButton(getString(R.string.ok_label), null)
                                                  .setNegativeButton(getString(R.string.invite_label), new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          // Inviting needs an event to share from: with at
                                                          // least one saved event the first one is opened in
                                                          // the event screen, otherwise the main screen is
                                                          // opened; CLEAR_TOP closes any screens above an
                                                          // existing instance of the target.
                                                          List<Event> eventList = app.getDatastore().getEventList();
                                                          if (!eventList.isEmpty()) {
                                                              Intent intent = new Intent(getActivity(), CountdownActivity2.class);
                                                              intent.putExtra("hdn.android.countdown.EVENT_KEY", (Parcelable) eventList.get(0));
                                                              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                              startActivity(intent);
                                                          } else {
                                                              Intent intent = new Intent(getActivity(), MainActivity.class);
                                                              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                              startActivity(intent);
                                                          }
                                                      }
                                                  })
                                                  .show();
                                          break;
                                      }
                                  }

                              }
                          }
                  )
                  .setImageUrl(imageMap.get(sku));
          item = builder.build();
          if (item != null) {
            items.add(item);
          }
        }
      }
      // An empty result keeps the previous list; otherwise the adapter copies the new items into
      // its own list, while upgradeItems keeps the same objects for later owned-state updates.
      if (!items.isEmpty()) {
        upgradeItems = items;
        adapter.addAll(upgradeItems);
      }
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      default: {
        break;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering only between onResume and onPause limits event delivery to while the fragment is
    // in the foreground; the badge query is posted after registering so a BadgeChanged posted in
    // response can reach this fragment.
    EventBus.getDefault().register(this);
    EventBus.getDefault().post(new QueryBadgeAction("badge:upgrades.2"));

  }

  @Override
  public void onPause() {
    EventBus.getDefault().unregister(this);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void onEventMainThread(AppFeatureChanged featureChanged) {
    // Items are the same objects the adapter holds, so changing hasUpgrade in place and then
    // notifying redraws the rows with the owned label.
    for (UpgradeItem item : upgradeItems) {
      if (featureChanged.feature.equals(item.getSku())) {
        boolean hasIt = app.hasUpgrade(item.getSku());
        item.setHasUpgrade(hasIt);
      }
    }
    adapter.notifyDataSetChanged();
  }
  public void onEventMainThread(BadgeChanged changed){
    if(changed.badge!=null){
      Log.d(logTag, "BadgeChanged  "+changed.badge.id+" "+changed.badge.value+" "+changed.badge.acknowledged);

      // Only an unacknowledged upgrades badge is acted on; the dialog appears only when the badge
      // carries a message.
      if("badge:upgrades.2".equals(changed.badge.id)
      &&  !changed.badge.acknowledged){
        if(!TextUtils.isEmpty(changed.badge.message)) {
          new AlertDialog.Builder(getContext())
                  .setTitle(getString(R.string.congrats))
                  .setMessage(changed.badge.message)
                  .setPositiveButton(getString(R.string.ok_label), null)
                  .show();
        }
        // Storing a copy with acknowledged set and value zero makes later BadgeChanged events for
        // this badge skip the dialog.
        EventBus.getDefault().post(new PutBadgeAction("badge:upgrades.2",
        Badge.newBuilder(changed.badge).withAcknowledged(true).withValue(0).build()));
      }

    }
  }
}
