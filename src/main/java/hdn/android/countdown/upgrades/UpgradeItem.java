/*
 * Carries the data one row of the upgrades list shows: store title, description and price, the
 * sku, a preview image URL, a click handler and whether the user already owns the upgrade.
 * Instances are made only through the nested Builder, got from newBuilder() or from
 * newBuilder(copy), which seeds a builder with every field of an existing item so a changed copy
 * can be built. After building, title, type, price, description and hasUpgrade can still be
 * changed through setters, while sku, imageUrl and the click listener stay as built.
 */
package hdn.android.countdown.upgrades;

import android.view.View;

/**
 * Holds data exposed in Upgrades UI
 */
public class UpgradeItem {
    private String type;
    private String price;
    private String title;
    private String description;
    private String sku;
    private String imageUrl;
    /**
     * The adapter binds this one listener to both the price and the referral button, so the
     * listener has to tell them apart by view id.
     */
    private View.OnClickListener onClickListener;
    /**
     * Mutable after build: it is updated when an owned-state change arrives, and the adapter then
     * shows the owned label instead of the price.
     */
    private boolean hasUpgrade;

    private UpgradeItem() {
    }

    /**
     * Copies every builder field, so later changes to the builder do not affect an item already
     * built, though referenced objects such as the listener are shared.
     */
    private UpgradeItem(Builder builder) {
        setTitle(builder.title);
        setType(builder.type);
        setPrice(builder.price);
        sku = builder.sku;
        setDescription(builder.description);
        imageUrl = builder.imageUrl;
        onClickListener = builder.onClickListener;
        setHasUpgrade(builder.hasUpgrade);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(UpgradeItem copy) {
        Builder builder = new Builder();
        // A null copy gives an empty builder, with every field null and hasUpgrade false.
        if (copy != null) {
            builder.title = copy.title;
            builder.type = copy.type;
            builder.price = copy.price;
            builder.sku = copy.sku;
            builder.description = copy.description;
            builder.imageUrl = copy.imageUrl;
            builder.onClickListener = copy.onClickListener;
            builder.hasUpgrade = copy.hasUpgrade;
        }
        return builder;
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
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public String getTitle() {
        return title;
    }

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

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Each field has two equivalent chainable setters, setX and withX, which assign the same field
     * and return this builder; build() may be called more than once, each call making a new item
     * from the current values.
     */
    public static class Builder {
        private String type;
        private String price;
        private String title;
        private String sku;
        private String description;
        private String imageUrl;
        private View.OnClickListener onClickListener;
        private boolean hasUpgrade;

        private Builder() {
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

        public UpgradeItem build() {
            return new UpgradeItem(this);
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withPrice(String price) {
            this.price = price;
            return this;
        }

        public Builder withSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder withOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Builder withHasUpgrade(boolean hasUpgrade) {
            this.hasUpgrade = hasUpgrade;
            return this;
        }
    }
}
