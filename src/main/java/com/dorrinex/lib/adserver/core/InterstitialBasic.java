/*
 * Builds a full-screen image interstitial from the same parameter array as the banners, using the
 * banner helpers for download, pixel and click. Unlike a banner, a failed image download does not
 * stop the load: the view falls back to the drawable set through setDefaultDrawable.
 */
package com.dorrinex.lib.adserver.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.dorrinex.lib.adserver.AdServerInterstitialConnector;

import java.io.IOException;

public class InterstitialBasic {
	/**
	 * Resource id, 0 until setDefaultDrawable is called.
	 */
	private int _defaultDrawable;
	
	public void setDefaultDrawable(int defaultRessource) {
		_defaultDrawable = defaultRessource;
	}
	
	// params : image, url, pixel, cid, clickcount, bgcolor, textcolor, slotId, text
	public void load(final Activity activity, final AdServerInterstitialConnector connector, final InterstitialListener listener, final String[] params) {
		Bitmap image = null;
		try {
			image = BannerBasic.loadImage(params[0]);
		} catch (IOException e) {
			Log.e("NexoAd", "Interstitial image not loaded, default drawable shown : "+params[0]);
		}
		final Bitmap loaded = image;
		// A bad colour string still throws here, before the pixel is sent or any view is built.
		final int bgcolor = Color.parseColor(params[5]);
		BannerBasic.request(params[2]);
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ImageView iv = new ImageView(activity);
				iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if(loaded != null) {
					iv.setImageBitmap(loaded);
				}
				else {
					iv.setImageResource(_defaultDrawable);
				}
				iv.setBackgroundColor(bgcolor);
				iv.setOnClickListener(BannerBasic.onClick(activity, params[4], params[1]));
				
				listener.onInterstitialLoaded(iv);
				connector.onInterstitialLoaded();
			}
		});
	}
}
