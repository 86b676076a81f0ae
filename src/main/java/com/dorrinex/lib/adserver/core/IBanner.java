package com.dorrinex.lib.adserver.core;

import android.app.Activity;

import com.dorrinex.lib.adserver.AdServerBannerConnector;

import java.io.IOException;

public interface IBanner {
	public String getType();
	
	// params : image, url, pixel, cid, clickcount, bgcolor, textcolor, slotId, text
	public void load(Activity activity, AdServerBannerConnector connector, BannerListener listener, String[] params) throws IOException;
}
