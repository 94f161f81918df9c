/*
 * An immutable set of pixel measurements (width, height and top margin) built through a fluent
 * Builder; CropTransformation reads height and topMargin to place its vertical crop.
 */
package hdn.android.countdown.share;

public class ScreenshotMeasurements {

	public final int width;
	public final int height;
	public final int topMargin;

	private ScreenshotMeasurements(Builder builder) {
		this.width = builder.width;
		this.height = builder.height;
		this.topMargin = builder.topMargin;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Starts a builder preloaded with another instance's values, so single fields can be changed
	 * without touching the original.
	 */
	public static Builder newBuilder(ScreenshotMeasurements copy) {
		Builder builder = new Builder();
		builder.width = copy.width;
		builder.height = copy.height;
		builder.topMargin = copy.topMargin;
		return builder;
	}

	/**
	 * Any field that is not set stays 0 in the built instance.
	 */
	public static final class Builder {
		private int width;
		private int height;
		private int topMargin;

		private Builder() {
		}

		public Builder withWidth(int val) {
			width = val;
			return this;
		}

		public Builder withHeight(int val) {
			height = val;
			return this;
		}

		public Builder withTopMargin(int val) {
			topMargin = val;
			return this;
		}

		public ScreenshotMeasurements build() {
			return new ScreenshotMeasurements(this);
		}
	}
}
