/*
 * Counts six kinds of ad events for the life of the process and logs each one with its running
 * count. For example, the second banner retrieving failure logs "Banner retrieving failure #2 this
 * session". The counters are static, start at zero and are never reset here. Each method is
 * synchronized on the class, so connectors on different threads can report without losing
 * increments.
 */
package com.dorrinex.lib.adserver;

import android.util.Log;

public class AdServerSessionEvents {
	private static int _bannerRetrievingSuccess;
	private static int _bannerRetrievingFailure;
	private static int _bannerLoadingFailure;
	private static int _interstitialRetrievingSuccess;
	private static int _interstitialRetrievingFailure;
	private static int _interstitialLoadingFailure;
	
	public static synchronized void onBannerRetrievingSuccess() {
		log("Banner retrieving success", ++_bannerRetrievingSuccess);
	}
	
	public static synchronized void onBannerRetrievingFailure() {
		log("Banner retrieving failure", ++_bannerRetrievingFailure);
	}
	
	public static synchronized void onBannerLoadingFailure() {
		log("Banner loading failure", ++_bannerLoadingFailure);
	}
	
	public static synchronized void onInterstitialRetrievingSuccess() {
		log("Interstitial retrieving success", ++_interstitialRetrievingSuccess);
	}
	
	public static synchronized void onInterstitialRetrievingFailure() {
		log("Interstitial retrieving failure", ++_interstitialRetrievingFailure);
	}
	
	public static synchronized void onInterstitialLoadingFailure() {
		log("Interstitial loading failure", ++_interstitialLoadingFailure);
	}
	
	private static void log(String event, int count) {
		Log.i("NexoAd", event+" #"+count+" this session");
	}
}
