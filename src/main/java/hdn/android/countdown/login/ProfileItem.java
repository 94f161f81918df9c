/*
 * Builds one profile row. A builder collects a context, a layout id, a title and a description,
 * and build inflates that layout and fills in its title and description texts. The row's switch
 * and lock image are exposed as fields so the caller can attach listeners, and getView returns the
 * inflated root for the caller to add to a parent.
 */
package hdn.android.countdown.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import hdn.android.countdown.R;

public class ProfileItem {

	private Context context;

	public final Switch syncSwitch;
	public final ImageView lockImage;

	private String title;
	private int layout;
	private String description;
	private View view;


	private ProfileItem(Builder builder) {
		context = builder.context;
		title = builder.title;
		layout = builder.layout;
		description = builder.description;

		// Inflated with no parent, so the caller must add getView to a container. The layout needs
		// title and description text views, or setText fails on a null view.
		view = LayoutInflater.from(context).inflate(layout, null);
		((TextView) view.findViewById(R.id.title)).setText(title);
		((TextView) view.findViewById(R.id.description)).setText(description);
		syncSwitch = (Switch)view.findViewById(R.id.syncSwitch);
		lockImage = (ImageView)view.findViewById(R.id.lockImage);
	}


	public static Builder newBuilder(){
		return new Builder();
	}


	public String getDescription() {
		return description;
	}

	public View getView() {
		return view;
	}


	public String getTitle() {
		return title;
	}

	public static class Builder {
		private Context context;
		private String title;
		private int layout;
		private String description;

		private Builder() {
		}

		/**
		 * The set and with methods assign the same fields and can be mixed; a later call
		 * overwrites an earlier one.
		 */
		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setLayout(int layout) {
			this.layout = layout;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Each call inflates a new view, so one builder can produce several independent rows.
		 */
		public ProfileItem build() {
			return new ProfileItem(this);
		}

		public Builder withContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder withLayout(int layout) {
			this.layout = layout;
			return this;
		}

		public Builder withDescription(String description) {
			this.description = description;
			return this;
		}
	}
}
