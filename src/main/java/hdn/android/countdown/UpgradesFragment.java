/*
 * Builds the upgrades screen. It fetches in-app product details through the app's billing helper
 * and shows one purchasable item view per product that returned details. It also shows an optional
 * promotional panel and a redeem-code form, both driven by the app's current Promotion. The
 * fragment registers on the default EventBus in onCreate and unregisters in onDestroy. While
 * registered, inventory update events refresh each item's owned state.
 */
package hdn.android.countdown;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.domain.Promotion;
import hdn.android.countdown.eventbus.IAPInventoryUpdateEvent;
import hdn.android.countdown.purchase.UpgradeItem;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.util.IabException;
import hdn.android.countdown.util.IabHelper;
import hdn.android.countdown.util.Inventory;
import hdn.android.countdown.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class UpgradesFragment extends Fragment implements OnClickListener {
	static final String TAG = UpgradesFragment.class.getName();
	/**
	 * Holds the configured SKU list in reverse order. onCreateView inserts each item view at index
	 * 0, which reverses it again. For configured [a, b, c], skuList is [c, b, a] and the views end
	 * up as a, b, c.
	 */
	static final java.util.List<String> skuList;
	static {
		List<String> list = CountdownConstants.IN_APP_SKU_LIST;
		ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
		// Starting the iterator at size() lets hasPrevious/previous walk from the last element
		// back to the first.
		ListIterator<String> it = list.listIterator(list.size());
		while (it.hasPrevious()) {
			builder.add(it.previous());
		}
		skuList = builder.build();
	}
	
	CountdownApplication app;
	
	private ViewGroup itemContainer;
	/**
	 * Keeps every built item so that onEvent can update its owned flag after the views are
	 * created.
	 */
	private final List<UpgradeItem> items = new ArrayList<UpgradeItem>();
	
	Promotion promotion;	
	private Button redeemButton;
	private EditText redeemCodeField;
	private View promoView;
	private ImageView panelImage;
	
	/**
	 * Gives each SKU its item image; a SKU missing here yields null from get. As a BiMap it
	 * rejects a duplicate key or a duplicate value when build runs.
	 */
	static final ImmutableMap<String, String> imageUrls = new ImmutableBiMap.Builder<String, String>()
			.put("font.romantiques", "http://assets.example/romantiques-font.png")
			.put("font.idroid", "http://assets.example/idroid-font.png")
			.put("font.freshman", "http://assets.example/freshman-font.png")
			.put("bundle.fonts345", "http://assets.example/bundle-fonts.png")
			.put("bundle.fonts345_adremove", "http://assets.example/bundle-fonts-remove_ads.png")
			.put("remove_ads.test", "http://assets.example/remove_ads.png")
			.build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = CountdownApplication.getInstance();
		
		// listening for IAPInventoryUpdateEvent
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	int cacheSize = 1024 * 1024; // 1 mb
	public LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(cacheSize);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final IabHelper iabHelper = app.getIabHelper();
		
		View view = inflater.inflate(R.layout.fragment_upgrades, container, false);
		panelImage = (ImageView) view.findViewById(R.id.panelImage);
		panelImage.setOnClickListener(this);

		promoView = view.findViewById(R.id.promo_view);
		redeemCodeField = (EditText) view.findViewById(R.id.redeem_code_field);
		redeemButton = (Button) view.findViewById(R.id.button_redeem);
		redeemButton.setOnClickListener(this);

		promotion = app.getPromotion();
		itemContainer = (ViewGroup) view.findViewById(R.id.item_list);
		try {
			// Asks for product details (true) as well as owned purchases, limited to skuList;
			// products with no details are skipped below.
			Inventory inv = iabHelper.queryInventory(true, skuList);
			for (final String sku : skuList) {
				SkuDetails skuDetails = inv.getSkuDetails(sku);
				if (skuDetails == null) {
					continue;
				}
				UpgradeItem item = new UpgradeItem.Builder()
					.setContext(getActivity())
					.setSku(sku)
					.setLayout(R.layout.item_upgrade_offline)
					.setPrice(skuDetails.getPrice())
					.setHasUpgrade(app.hasUpgrade(sku))
					.setTitle(skuDetails.getTitle())
					.setDescription(skuDetails.getDescription())
					.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Starts the billing purchase flow with request code 1000. The
							// app-level listener receives the result, not this fragment.
							iabHelper.launchPurchaseFlow(UpgradesFragment.this.getActivity(), sku, 1000, app.getPurchaseFinishedListener());
						}
					})
					.setImageUrl(imageUrls.get(sku))
					.build();

				items.add(item);
				// Index 0 prepends the view; see skuList for the resulting order.
				itemContainer.addView(item.getView(), 0);
			}		
		} catch (IabException e) {
			Log.w(TAG, "error querying in-app inventory", e);
		}
		// Also reached when the inventory query throws, since no items were added then.
		if (items.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.refresh_iab_inventory_desc), Toast.LENGTH_LONG).show();
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		final IabHelper iabHelper = app.getIabHelper();
			switch (v.getId()) {
		case R.id.panelImage:
			// Requires both a link and an image URL; onResume hides the panel otherwise.
			if (isPanelAvailable(promotion)) {
				Uri clickUri = Uri.parse(promotion.getPanelLink());
				if (null != clickUri) {
					Intent clickIntent = new Intent(Intent.ACTION_VIEW);
					clickIntent.setData(clickUri);
					startActivity(clickIntent);
				}
			}
			break;
		case R.id.button_redeem:
			String redeemCode = redeemCodeField.getText().toString();
			// Re-reads the promotion before validating, so this field and the next onResume use
			// the latest one.
			promotion = app.getPromotion();
			if (promotion != null && promotion.checkRedeemCode(redeemCode)) {
				// A valid code goes only to the application; nothing on this screen changes here.
				app.registerRedeemCode(redeemCode);
			} else {
				String error = getString(R.string.invalid_code);
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				builder.setMessage(error);
				builder.setNeutralButton(getResources().getString(R.string.ok), null);
				builder.create().show();
			}
			break;
		}
	}
	
	private static boolean isPanelAvailable(final Promotion promotion) {
		return promotion != null
			&& ! TextUtils.isEmpty(promotion.getPanelLink())
			&& ! TextUtils.isEmpty(promotion.getPanelImage());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isPanelAvailable(promotion)) {
			// Loads the panel image in the background each time the fragment resumes, then shows
			// the view.
			new ImageLoaderTask(this, panelImage).execute(promotion.getPanelImage());
			panelImage.setVisibility(View.VISIBLE);
		} else {
			panelImage.setVisibility(View.GONE);
		}
		if (promotion != null && promotion.isPromoTime()) {
			promoView.setVisibility(View.VISIBLE);
		} else {
			promoView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Called by the EventBus on the posting thread. Re-reads the owned state for every item, so
	 * items bought or restored elsewhere update in place.
	 */
	public void onEvent(IAPInventoryUpdateEvent event) {
		for (UpgradeItem item : items) {
			item.setHasUpgrade(app.hasUpgrade(item.getSku()));
		}
	}
	
}
