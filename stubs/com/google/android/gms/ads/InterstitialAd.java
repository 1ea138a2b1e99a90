// Stand-in for the ad service's interstitial: loadAd posts onAdLoaded to the main thread, and
// show() displays nothing but logs that it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private AdListener mListener;
	private String mAdUnitId;
	private boolean bLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/**
	 * The request is ignored and every load succeeds, unlike the ad SDK, which fetches over the
	 * network and can fail.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				bLoaded = true;
				if (mListener != null)
					mListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return bLoaded;
	}

	public void show() {
		Log.i("InterstitialAd", "interstitial " + mAdUnitId + " shown");
	}
}
