package hdn.android.countdown.purchase;

import android.content.Context;
import android.view.View;

/**
 * Fields are package-private so UpgradeItem's constructor can read them. Unset values stay null, 0
 * or false.
 */
public class UpgradeItem$Builder {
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

	public UpgradeItem$Builder setContext(Context context) {
		this.context = context;
		return this;
	}

	public UpgradeItem$Builder setTitle(String title) {
		this.title = title;
		return this;
	}

	public UpgradeItem$Builder setType(String type) {
		this.type = type;
		return this;
	}

	public UpgradeItem$Builder setPrice(String price) {
		this.price = price;
		return this;
	}

	public UpgradeItem$Builder setLayout(int layoutId) {
		this.layoutId = layoutId;
		return this;
	}

	public UpgradeItem$Builder setSku(String sku) {
		this.sku = sku;
		return this;
	}

	public UpgradeItem$Builder setDescription(String description) {
		this.description = description;
		return this;
	}

	public UpgradeItem$Builder setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		return this;
	}

	public UpgradeItem$Builder setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public UpgradeItem$Builder setHasUpgrade(boolean hasUpgrade) {
		this.hasUpgrade = hasUpgrade;
		return this;
	}

	/**
	 * Each call inflates a new view, so one builder can produce several independent items.
	 */
	public UpgradeItem build() {
		return new UpgradeItem(this);
	}

}
