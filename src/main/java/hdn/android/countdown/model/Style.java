/*
 * Describes how a widget looks: colors, opacity, size, and integer ids for font, gradient,
 * orientation, icon, background, border and layouts. Six static BiMaps, shared by every instance,
 * turn a stored id into another integer and back for pairs such as getGradient and setGradient.
 * Parcel and copy carry the id, four colors and six ids; name, size, layout ids, layout4x1 and
 * opacity stay behind. equals, hashCode and compareTo use id alone.
 */
package hdn.android.countdown.model;

import android.os.Parcel;
import android.os.Parcelable;

import hdn.android.utils.BiMap;

public class Style implements Parcelable, Comparable<Style> {
	/**
	 * Each map is keyed by the stored id; a getter such as getIcon returns the value for its id,
	 * and the matching setter stores the key that getKey finds for the value given.
	 */
	private static final BiMap<Integer, Integer> backgroundMap = new BiMap<Integer, Integer>();
	private static final BiMap<Integer, Integer> layoutMap = new BiMap<Integer, Integer>();
	private static final BiMap<Integer, Integer> iconMap = new BiMap<Integer, Integer>();
	private static final BiMap<Integer, Integer> orientationMap = new BiMap<Integer, Integer>();
	private static final BiMap<Integer, Integer> gradientMap = new BiMap<Integer, Integer>();
	private static final BiMap<Integer, Integer> borderMap = new BiMap<Integer, Integer>();

	/**
	 * Sole basis of equality, hash code and ordering; other fields may differ between equal
	 * styles.
	 */
	int id;

	String name;

	int width;

	int height;

	int layoutId;

	int layout4x1Id;

	int backgroundId;

	int color;

	/**
	 * Zero means unset: getTitleColor then falls back to color.
	 */
	int titleColor;

	int bgColor;

	int gradientId;

	int opacity;

	int orientationId;

	int iconId;

	/**
	 * Read and written as is with no map, unlike layoutId, and separate from layout4x1Id.
	 */
	int layout4x1;

	int fontId;

	int borderId;

	int borderColor;

	public Style() {
	}

	/**
	 * Reads eleven ints in the order writeToParcel writes them; fields left out keep their
	 * defaults, so name is null and width, height, opacity and the layout ids are 0.
	 */
	public Style(Parcel in) {
		this.id = in.readInt();
		this.color = in.readInt();
		this.titleColor = in.readInt();
		this.bgColor = in.readInt();
		this.borderColor = in.readInt();
		this.fontId = in.readInt();
		this.gradientId = in.readInt();
		this.orientationId = in.readInt();
		this.iconId = in.readInt();
		this.backgroundId = in.readInt();
		this.borderId = in.readInt();
	}

	public Style(Style other) {
		this.copy(other);
	}

	/**
	 * Copies the same eleven fields as the parcel, leaving name, size, layout ids and opacity as
	 * they were. titleColor is taken through getTitleColor, so if other's titleColor is 0 this one
	 * receives other's color, and a later setColor here no longer changes the title color.
	 */
	public void copy(Style other) {
		this.id = other.getId();
		this.color = other.getColor();
		this.titleColor = other.getTitleColor();
		this.bgColor = other.getBgColor();
		this.borderColor = other.getBorderColor();
		this.fontId = other.getFontId();
		this.gradientId = other.getGradientId();
		this.orientationId = other.getOrientationId();
		this.iconId = other.getIconId();
		this.backgroundId = other.getBackgroundId();
		this.borderId = other.getBorderId();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.color);
		dest.writeInt(this.titleColor);
		dest.writeInt(this.bgColor);
		dest.writeInt(this.borderColor);

		dest.writeInt(this.fontId);
		dest.writeInt(this.gradientId);
		dest.writeInt(this.orientationId);
		dest.writeInt(this.iconId);
		dest.writeInt(this.backgroundId);
		dest.writeInt(this.borderId);
	}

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

	/**
	 * Other fields stay 0, so titleColor falls back to color.
	 */
	public Style(String name, int color) {
		this.name = name;
		this.color = color;
	}

	public Style(String name, int color, int bgColor) {
		this.name = name;
		this.color = color;
		this.bgColor = bgColor;
	}

	public int getBorderId() {
		return borderId;
	}

	public void setBorderId(int borderId) {
		this.borderId = borderId;
	}

	public int getGradientId() {
		return gradientId;
	}

	public void setGradientId(int gradientId) {
		this.gradientId = gradientId;
	}

	public int getOrientationId() {
		return orientationId;
	}

	public void setOrientationId(int orientationId) {
		this.orientationId = orientationId;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public int getBackgroundId() {
		return backgroundId;
	}

	public void setBackgroundId(int backgroundId) {
		this.backgroundId = backgroundId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getLayout4x1Id() {
		return layout4x1Id;
	}

	public void setLayout4x1Id(int layout4x1Id) {
		this.layout4x1Id = layout4x1Id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getLabelColor() {
		return getTitleColor();
	}

	/**
	 * Writes titleColor; passing 0 restores the fallback to color.
	 */
	public void setLabelColor(int labelColor) {
		setTitleColor(labelColor);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * With titleColor 0 and color 0xFF000000 this returns 0xFF000000; any nonzero titleColor is
	 * returned itself.
	 */
	public int getTitleColor() {
		return this.titleColor != 0 ? titleColor : color;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getFontId() {
		return fontId;
	}

	public void setFontId(int fontId) {
		this.fontId = fontId;
	}

	/**
	 * Returns the gradientMap value stored under gradientId; setGradient stores the key that
	 * gradientMap maps to the value given.
	 */
	public int getGradient() {
		return gradientMap.get(this.gradientId);
	}

	public void setGradient(int gradient) {
		this.gradientId = gradientMap.getKey(gradient);
	}

	public int getOrientation() {
		return orientationMap.get(this.orientationId);
	}

	public void setOrientation(int orientation) {
		this.orientationId = orientationMap.getKey(orientation);
	}

	public int getIcon() {
		return iconMap.get(this.iconId);
	}

	public void setIcon(int icon) {
		this.iconId = iconMap.getKey(icon);
	}

	public int getBackground() {
		return backgroundMap.get(this.backgroundId);
	}

	public void setBackground(int background) {
		this.backgroundId = backgroundMap.getKey(background);
	}

	public int getLayout() {
		return layoutMap.get(this.layoutId);
	}

	public void setLayout(int layout) {
		layoutId = layoutMap.getKey(layout);
	}

	public int getLayout4x1() {
		return layout4x1;
	}

	public void setLayout4x1(int layout4x1) {
		this.layout4x1 = layout4x1;
	}

	public int getBorder() {
		return borderMap.get(this.borderId);
	}

	public void setBorder(int border) {
		borderId = borderMap.getKey(border);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The same id means equal, whatever the other fields hold. Anything that is not a Style never
	 * matches.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Style)) {
			return false;
		}

		return this.id == ((Style) o).getId();
	}
	
	@Override
	public int hashCode() {
		// Built only from id, matching equals: id 3 hashes the string "style hash code 3".
		return ("style hash code " + this.id).hashCode();
	}

	@Override
	public int compareTo(Style s) {
		// Orders by ascending id; ids 2 and 5 give -3.
		return this.id - s.id;
	}
}
