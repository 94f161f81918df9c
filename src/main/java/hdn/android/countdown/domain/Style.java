/*
 * Holds a skin's ids, name, five colour ints, font id and creation time, and moves them three
 * ways: as JSON, by Java serialization, and by Parcel. The Parcel constructor must read in the
 * order writeToParcel writes. Colours left at 0 inherit, the label from the title and the title
 * from the main colour, and checksum uses the resolved values. fontProfile maps fontId through the
 * static table and falls back to font 0. DEFAULT is a single shared instance, so callers that edit
 * a skin should start from newDefaultStyle.
 */
package hdn.android.countdown.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableMap;

import hdn.android.countdown.CountdownConstants;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.view.FontProfile;

import java.io.Serializable;
import java.util.Map;

/**
 * Skin of a countdown: colours and font. Stored as a Couchbase document (Jackson), inside shared
 * events (Gson) and passed between screens as a Parcelable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Style implements Parcelable, Serializable, IDHolder {

    /**
     * Font id to font. Ids run from 0 without gaps, because the font list uses the row position as
     * the id. Fonts 3 to 5 are sold one by one or as the fonts345 bundles.
     */
    public static final Map<Integer, FontProfile> fontProfileMap = ImmutableMap.<Integer, FontProfile>builder()
            .put(0, new FontProfile.Builder().setId(0).setFont("fonts/ds_digit.ttf").setShadow("88888888")
                    .setWidthRatio(0.816f).setHeightRatio(1f).build())
            .put(1, new FontProfile.Builder().setId(1).setFont("fonts/seg7_modern.ttf").setShadow("88888888")
                    .setWidthRatio(0.816f).setHeightRatio(1f).build())
            .put(2, new FontProfile.Builder().setId(2).setFont("fonts/seg7_bold.ttf").setShadow("88888888")
                    .setWidthRatio(0.816f).setHeightRatio(1f).build())
            .put(3, new FontProfile.Builder().setId(3).setFont("fonts/romantiques.ttf").setShadow("~~~~~~~~")
                    .setWidthRatio(0.816f).setHeightRatio(1f).setSku(CountdownConstants.ROMANTIQUES_FONT_SKU).build())
            .put(4, new FontProfile.Builder().setId(4).setFont("fonts/idroid.ttf").setShadow("88888888")
                    .setWidthRatio(0.816f).setHeightRatio(1f).setSku(CountdownConstants.IDROID_FONT_SKU).build())
            .put(5, new FontProfile.Builder().setId(5).setFont("fonts/freshman.ttf").setShadow("~~~~~~~~")
                    .setWidthRatio(0.816f).setHeightRatio(1f).setSku(CountdownConstants.FRESHMAN_FONT_SKU).build())
            .build();

    /**
     * No label colour or creation time is set, so both stay 0 and the label shows the title
     * colour.
     */
    public static final Style DEFAULT = newBuilder().withId(0).withName("CLASSIC").withColor(0xFFFF0000)
            .withBgColor(0xA2202020).withDocId("DEFAULT_SKIN").withTitleColor(0xFFFFFFFF).withFontId(0)
            .withBorderColor(0xFF6E6E6E).build();

    /**
     * Package-private, unlike the other fields.
     */
    int id;
    private String docId;
    private String name;
    private int color;
    private int titleColor;
    private int labelColor;
    private int bgColor;
    private int borderColor;
    private int fontId;
    /**
     * No setter or builder method sets it; among the constructors, only the copy and Parcel ones
     * do.
     */
    private long createdDate;

    public Style() {
    }

    /**
     * Copies every field, including labelColor and createdDate, which the builder lacks.
     */
    public Style(Style other) {
        id = other.id;
        docId = other.docId;
        name = other.name;
        color = other.color;
        titleColor = other.titleColor;
        labelColor = other.labelColor;
        bgColor = other.bgColor;
        borderColor = other.borderColor;
        fontId = other.fontId;
        createdDate = other.createdDate;
    }

    /**
     * Migrates a style of the older model.
     */
    public Style(hdn.android.countdown.model.Style old) {
        // docId, labelColor and createdDate are not carried over; labelColor stays 0, so the label
        // follows the title colour.
        id = old.getId();
        name = old.getName();
        color = old.getColor();
        titleColor = old.getTitleColor();
        bgColor = old.getBgColor();
        borderColor = old.getBorderColor();
        fontId = old.getFontId();
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one must be mirrored in the
     * other.
     */
    protected Style(Parcel in) {
        id = in.readInt();
        docId = in.readString();
        name = in.readString();
        color = in.readInt();
        titleColor = in.readInt();
        labelColor = in.readInt();
        bgColor = in.readInt();
        borderColor = in.readInt();
        fontId = in.readInt();
        createdDate = in.readLong();
    }

    /**
     * The builder has no labelColor or createdDate, so built styles keep 0 for both.
     */
    private Style(Builder builder) {
        id = builder.id;
        docId = builder.docId;
        name = builder.name;
        color = builder.color;
        titleColor = builder.titleColor;
        bgColor = builder.bgColor;
        borderColor = builder.borderColor;
        fontId = builder.fontId;
    }

    /**
     * A fresh, changeable copy of DEFAULT.
     */
    public static Style newDefaultStyle() {
        return new Style(DEFAULT);
    }

    /**
     * A skin is the default one when it looks the same as DEFAULT, whatever its ids.
     */
    public static boolean isDefaultSkin(Style style) {
        // A skin with a different name or docId but the same colours and font counts as default;
        // null never does.
        return style != null && DEFAULT.checksum().equals(style.checksum());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Hash of the look alone (colours and font), so equal-looking skins share one document.
     */
    public String checksum() {
        // Uses the resolved title and label colours, so a skin with titleColor 0 and color X
        // hashes the same as one with titleColor X. Name, ids and createdDate are left out.
        return CountdownUtils.createUniqueHash(color + ":" + getTitleColor() + ":" + getLabelColor() + ":"
                + bgColor + ":" + borderColor + ":" + fontId);
    }

    /**
     * The profile of fontId, or of font 0 when the id is unknown.
     */
    public FontProfile fontProfile() {
        FontProfile profile = fontProfileMap.get(fontId);
        // An id missing from the table, for example 9, gets font 0's profile instead of null.
        return profile != null ? profile : fontProfileMap.get(0);
    }

    /**
     * Asset path of the font.
     */
    public String getFont() {
        return fontProfile().font;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * 0 means unset and falls back to color.
     */
    public int getTitleColor() {
        return titleColor != 0 ? titleColor : color;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    /**
     * 0 means unset and falls back to the title colour.
     */
    public int getLabelColor() {
        // Two-step fallback: with labelColor 0 and titleColor 0 it returns color.
        return labelColor != 0 ? labelColor : getTitleColor();
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getFontId() {
        return fontId;
    }

    public void setFontId(int fontId) {
        this.fontId = fontId;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(docId);
        dest.writeString(name);
        dest.writeInt(color);
        // Raw fields are written, not the resolved getters, so a 0 colour stays unset after
        // unparcelling and keeps inheriting.
        dest.writeInt(titleColor);
        dest.writeInt(labelColor);
        dest.writeInt(bgColor);
        dest.writeInt(borderColor);
        dest.writeInt(fontId);
        dest.writeLong(createdDate);
    }

    /**
     * Required by Parcelable to rebuild a Style, or an array of them, from a Parcel.
     */
    public static final Creator<Style> CREATOR = new Creator<Style>() {
        @Override
        public Style createFromParcel(Parcel in) {
            return new Style(in);
        }

        @Override
        public Style[] newArray(int size) {
            return new Style[size];
        }
    };

    public static final class Builder {
        private int id;
        private String docId;
        private String name;
        private int color;
        private int titleColor;
        private int bgColor;
        private int borderColor;
        private int fontId;

        private Builder() {
        }

        public Builder withId(int val) {
            id = val;
            return this;
        }

        public Builder withDocId(String val) {
            docId = val;
            return this;
        }

        public Builder withName(String val) {
            name = val;
            return this;
        }

        public Builder withColor(int val) {
            color = val;
            return this;
        }

        public Builder withTitleColor(int val) {
            titleColor = val;
            return this;
        }

        public Builder withBgColor(int val) {
            bgColor = val;
            return this;
        }

        public Builder withBorderColor(int val) {
            borderColor = val;
            return this;
        }

        public Builder withFontId(int val) {
            fontId = val;
            return this;
        }

        /**
         * Unset fields default to 0 or null; a 0 title colour then inherits the main colour.
         */
        public Style build() {
            return new Style(this);
        }
    }
}
