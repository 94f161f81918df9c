/*
 * Holds install-referrer campaign fields and converts between them and a query string. parse reads
 * the utm_* and adnid parameters into a Builder. toString writes the non-empty fields back out in
 * a fixed order, and toURLEncodedString percent-encodes that result. For example,
 * "utm_medium=cpc&utm_source=mail" parses to source "mail" and medium "cpc", and is written back
 * as "utm_source=mail&utm_medium=cpc".
 */
package hdn.android.countdown.invite;

import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Referral {
	private String  userId;
	private String  deviceId;
	private String  source;
	private String  medium;
	private String  term;
	private String  content;
	private String  campaign;
	private String  adNetwork;
	private long    createdDate;
	
	public String getSource() { return source; }
	
	public String getMedium() { return medium; }
	
	public String getTerm() { return term; }
	
	public String getContent() { return content; }
	
	public String getCampaign() { return campaign; }
	
	public String getAdNetwork() { return adNetwork; }
	
	private Referral(Builder builder) {
		source = builder.source;
		userId = builder.source;
		deviceId = builder.deviceId;
		medium = builder.medium;
		term = builder.term;
		content = builder.content;
		campaign = builder.campaign;
		adNetwork = builder.adNetwork;
		createdDate = builder.createdDate;
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	public static Referral parse(String referrerUrl) throws UnsupportedEncodingException {
		// Input that is empty or null, or that lacks "utm_source" anywhere, is rejected with
		// IllegalArgumentException before any parsing happens.
		if (TextUtils.isEmpty(referrerUrl)) {
			throw new IllegalArgumentException("referrer string empty");
		} else if (!referrerUrl.contains("utm_source")) {
			throw new IllegalArgumentException("referrer doesn't contain source");
		} else {
			// A referrer that arrives percent-encoded is decoded once as a whole. For example,
			// "utm_source%3Dmail%26utm_term%3Dx" becomes "utm_source=mail&utm_term=x".
			if (referrerUrl.contains("utm_source%3D")) {
				referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
			}
			
			// The string is treated as an already encoded query, so getQueryParameter decodes each
			// value. Parameters that are absent come back as null fields.
			Uri uri = new Uri.Builder().encodedQuery(referrerUrl).build();
			return uri == null ? null : newBuilder().withSource(uri.getQueryParameter("utm_source"))
					.withCampaign(uri.getQueryParameter("utm_campaign"))
					.withContent(uri.getQueryParameter("utm_content"))
					.withMedium(uri.getQueryParameter("utm_medium"))
					.withTerm(uri.getQueryParameter("utm_term"))
					.withAdNetwork(uri.getQueryParameter("adnid"))
					.build();
		}
	}
	
	public String toURLEncodedString() {
		String encoded = null;
		try {
			// The result stays null only if URLEncoder throws for UTF-8.
			encoded = URLEncoder.encode(toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}
	
	@Override
	public String toString() {
		// Null or empty fields are skipped, and the rest are appended as source, campaign,
		// content, medium, term, then adnid, whatever order the input used.
		Uri.Builder builder = new Uri.Builder();
		if (!TextUtils.isEmpty(source)) {
			builder.appendQueryParameter("utm_source", source);
		}
		if (!TextUtils.isEmpty(campaign)) {
			builder.appendQueryParameter("utm_campaign", campaign);
		}
		if (!TextUtils.isEmpty(content)) {
			builder.appendQueryParameter("utm_content", content);
		}
		if (!TextUtils.isEmpty(medium)) {
			builder.appendQueryParameter("utm_medium", medium);
		}
		if (!TextUtils.isEmpty(term)) {
			builder.appendQueryParameter("utm_term", term);
		}
		if (!TextUtils.isEmpty(adNetwork)) {
			builder.appendQueryParameter("adnid", adNetwork);
		}
		
		// A query-only Uri prints as "?a=b", so the first character is dropped to leave a bare
		// query string.
		return builder.toString().substring(1);
	}
	
	/**
	 * Copies the campaign fields and createdDate from an existing Referral. A null referral yields
	 * an empty builder.
	 */
	public static Builder newBuilder(Referral referral) {
		Builder builder = new Builder();
		if (referral != null) {
			builder.source = referral.source;
			builder.medium = referral.medium;
			builder.term = referral.term;
			builder.content = referral.content;
			builder.campaign = referral.campaign;
			builder.adNetwork = referral.adNetwork;
			builder.createdDate = referral.createdDate;
		}
		return builder;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public long getCreatedDate() {
		return createdDate;
	}
	
	public static final class Builder {
		private String deviceId;
		private String source;
		private String medium;
		private String term;
		private String content;
		private String campaign;
		private String adNetwork;
		private long   createdDate;
		
		private Builder() {
		}
		
		public Builder withDeviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}
		
		public Builder withSource(String source) {
			this.source = source;
			return this;
		}
		
		public Builder withMedium(String medium) {
			this.medium = medium;
			return this;
		}
		
		public Builder withTerm(String term) {
			this.term = term;
			return this;
		}
		
		public Builder withContent(String content) {
			this.content = content;
			return this;
		}
		
		public Builder withCampaign(String campaign) {
			this.campaign = campaign;
			return this;
		}
		
		public Builder withAdNetwork(String adNetwork) {
			this.adNetwork = adNetwork;
			return this;
		}
		
		public Builder withCreatedDate(long createdDate) {
			this.createdDate = createdDate;
			return this;
		}
		
		public Referral build() {
			return new Referral(this);
		}
	}
}
