/*
 * One purchasable upgrade shown as an inflated card. Builder gathers the fields and build() passes
 * them to the constructor, which inflates the layout, fills the title, description and purchase
 * button, and loads the header image with Picasso when a URL is given. setHasUpgrade later
 * switches the button between the owned label with no listener and the price with the purchase
 * listener. The other setters change only the fields: the view keeps its old text.
 */
package hdn.android.countdown.purchase;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;

public class UpgradeItem {

	private String title;
	private String type;
	private String sku;
	private String price;
	private String description;
	private String imageUrl;
	private boolean hasUpgrade;
	
	private View.OnClickListener onClickListener;
	private View view;
	private Context context;
	private int layoutId;
	private Button button;

	/**
	 * Unused here; instances are made through the Builder.
	 */
	private UpgradeItem() {
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isHasUpgrade() {
		return hasUpgrade;
	}

	public void setHasUpgrade(boolean hasUpgrade) {
		this.hasUpgrade = hasUpgrade;
		
		// The button is kept by the constructor for this; when owned, passing null removes the
		// click listener, so the button no longer starts a purchase.
		if (null != button) {
			button.setText(hasUpgrade ? context.getString(R.string.owned) : price);
			button.setOnClickListener(hasUpgrade ? null : onClickListener);
		}
	}

	public UpgradeItem(Builder builder) {
		this.context = builder.context;
		this.title = builder.title;
		this.type = builder.type;
		this.price = builder.price;
		this.sku = builder.sku;
		this.layoutId = builder.layoutId;
		this.description = builder.description;
		this.imageUrl = builder.imageUrl;
		this.onClickListener = builder.onClickListener;
		this.hasUpgrade = builder.hasUpgrade;

		LayoutInflater li = LayoutInflater.from(context);
		// Inflated with no parent, so layout params from the root of the layout file apply only
		// once the caller adds the view to a container.
		View v = li.inflate(layoutId, null);
		
		// The layout given to the Builder must have all four IDs, or the setText calls below throw
		// NullPointerException.
		ImageView iv = (ImageView) v.findViewById(R.id.product_header);
		TextView titleView = (TextView) v.findViewById(R.id.product_title);
		TextView descrView = (TextView) v.findViewById(R.id.product_description);
		Button buttonView = (Button) v.findViewById(R.id.product_purchase);

		titleView.setText(title);
		descrView.setText(description);
		// The price string is shown as is on the button, so it must already be formatted.
		buttonView.setText(hasUpgrade ? context.getString(R.string.owned) : price);
		buttonView.setOnClickListener(hasUpgrade ? null : onClickListener);

		// A null or empty URL leaves the header image as the layout defines it.
		if (!(TextUtils.isEmpty(imageUrl))) {
			CountdownApplication.getInstance().getPicasso().load(imageUrl).into(iv);
		}

		this.button = buttonView;
		this.view = v;
	}

	
	public View getView() {
		return view;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Changes only the field; the title already shown on the card stays as it was.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * The button text is not updated now, but a later setHasUpgrade(false) shows this new price.
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	/**
	 * Fields keep Java defaults when unset: context and layoutId must be set before build, since
	 * inflation needs both.
	 */
	public static class Builder {
		String title;
		String type;
		String price;
		String sku;
		int layoutId;
		String description;
		String imageUrl;
		boolean hasUpgrade;
		Context context;
		View.OnClickListener onClickListener;

		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setPrice(String price) {
			this.price = price;
			return this;
		}

		public Builder setLayout(int layoutId) {
			this.layoutId = layoutId;
			return this;
		}

		public Builder setSku(String sku) {
			this.sku = sku;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setOnClickListener(View.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
			return this;
		}

		public Builder setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setHasUpgrade(boolean hasUpgrade) {
			this.hasUpgrade = hasUpgrade;
			return this;
		}

		/**
		 * The view is inflated and the image load begins here, not later when getView is called.
		 */
		public UpgradeItem build() {
			return new UpgradeItem(this);
		}

	}
}
