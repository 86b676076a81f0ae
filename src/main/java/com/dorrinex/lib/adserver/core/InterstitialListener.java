package com.dorrinex.lib.adserver.core;

import android.view.View;

public interface InterstitialListener {
	// Called from the connector's threads too: clear the ad through the UI thread
	public void onRefresh();
	
	// Called on the UI thread with the full screen interstitial to show
	public void onInterstitialLoaded(View interstitial);
}
