// Stand-in for the ad service's request: the stand-in serves no ads, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * The device id is ignored here, unlike the ad SDK's builder, which marks that device for
		 * test ads.
		 */
		public Builder addTestDevice(String device) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
