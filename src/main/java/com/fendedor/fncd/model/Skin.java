/*
 * Immutable set of colours and a font id used to draw an event, built through Builder and returned
 * by Event.getSkin. Colour fields hold Android packed ARGB ints, as the Color constants used in
 * DEFAULT_SKIN show.
 */
package com.fendedor.fncd.model;

import android.graphics.Color;

public class Skin {
    /**
     * Shared fallback that Event.getSkin returns for every event whose skin is null, so all such
     * events see this single instance.
     */
    public static final Skin DEFAULT_SKIN = newBuilder()
            .withId("0")
            .withColor(Color.RED)
            .withBgColor(-1574952928)
            .withTitleColor(Color.WHITE)
            .withFontId(0)
            .withBorderColor(-9539986)
            .build();

    private final String id;
    private final int color;
    private final int bgColor;
    private final int titleColor;
    private final int borderColor;
    private final int fontId;

    private Skin(Builder builder) {
        id = builder.id;
        color = builder.color;
        bgColor = builder.bgColor;
        titleColor = builder.titleColor;
        borderColor = builder.borderColor;
        fontId = builder.fontId;
    }

    public int getColor() {
        return color;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getFontId() {
        return fontId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies all six fields, so a variant differs only where it is overridden. For example,
     * newBuilder(DEFAULT_SKIN).withColor(Color.BLUE).build() keeps the default background, title
     * and border colours, font id and id.
     */
    public static Builder newBuilder(Skin copy) {
        Builder builder = new Builder();
        builder.id = copy.id;
        builder.color = copy.color;
        builder.bgColor = copy.bgColor;
        builder.titleColor = copy.titleColor;
        builder.borderColor = copy.borderColor;
        builder.fontId = copy.fontId;
        return builder;
    }


    /**
     * Fields never set stay 0 or null; a colour of 0 is fully transparent black, since alpha is
     * the top byte.
     */
    public static final class Builder {
        private int color;
        private int bgColor;
        private int titleColor;
        private int borderColor;
        private int fontId;
        private String id;

        private Builder() {
        }

        public Builder withColor(int val) {
            color = val;
            return this;
        }

        public Builder withBgColor(int val) {
            bgColor = val;
            return this;
        }

        public Builder withTitleColor(int val) {
            titleColor = val;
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
         * Nothing is validated, and each call yields a new Skin from the current values.
         */
        public Skin build() {
            return new Skin(this);
        }

        public Builder withId(String val) {
            id = val;
            return this;
        }
    }
}
