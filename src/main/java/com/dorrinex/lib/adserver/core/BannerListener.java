package com.dorrinex.lib.adserver.core;

import android.view.View;

public interface BannerListener {
	// Called from the connector's threads too: clear the ad through the UI thread
	public void onRefresh();
	
	// Called on the UI thread with the banner to show
	public void onBannerLoaded(View banner);
}
