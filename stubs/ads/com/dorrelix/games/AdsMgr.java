package com.dorrelix.games;

/**
 * Stand-in for the ad network, which can't be had here. Every ad ends as soon as it is shown
 * and reports through GameActivity's ad callbacks; the lifecycle calls have nothing to forward.
 */
public class AdsMgr {
	/** The full-ad type of the latest showAd call. */
	public static int Current_FULLAD_TYPE = 0;

	public void initAdsMgr() {
	}

	public void showRewardAds() {
		GameActivity.onRewardAdsShowBegin();
		GameActivity.onRewardAdsShowEnd();
	}

	public void showFullAds() {
		GameActivity.onFullAdsShowEnd();
	}

	/** from 2 is the skin export, which ends in OnSkinAdsEnd. */
	public boolean PlayStaticFullAds(int from) {
		if (from == 2) {
			GameActivity.OnSkinAdsEnd();
		} else {
			GameActivity.onFullAdsShowEnd();
		}
		return true;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onBackPressed() {
	}
}
