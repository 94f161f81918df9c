/*
 * Immutable description of a digit font: an id, a font name, a shadow string drawn behind the
 * digits, and the width and height ratios that relate text size to one digit's width and height.
 * Instances come only from the nested Builder, whose fields start at Java defaults, so unset
 * ratios are 0 and unset strings null. purchaseRequired reports whether a sku is set.
 */
package hdn.android.countdown.view;

import android.text.TextUtils;

public class FontProfile {

    public final int id;
    public final String font;
    public final String shadow;
    public final float widthRatio;
    public final float heightRatio;
    public final String sku;

    private FontProfile(Builder builder) {
        this.id = builder.id;
        this.font = builder.font;
        this.shadow = builder.shadow;
        this.widthRatio = builder.widthRatio;
        this.heightRatio = builder.heightRatio;
        this.sku = builder.sku;
    }


    public boolean purchaseRequired() {
        // Null and empty sku both count as no purchase needed.
        return !TextUtils.isEmpty(sku);
    }


    public static class Builder {
        private int id;
        private String font;
        private String shadow;
        private float widthRatio;
        private float heightRatio;
        private String sku;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setFont(String font) {
            this.font = font;
            return this;
        }

        public Builder setShadow(String shadow) {
            this.shadow = shadow;
            return this;
        }

        public Builder setWidthRatio(float widthRatio) {
            this.widthRatio = widthRatio;
            return this;
        }

        public Builder setHeightRatio(float heightRatio) {
            this.heightRatio = heightRatio;
            return this;
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public FontProfile build() {
            return new FontProfile(this);
        }
    }
}
