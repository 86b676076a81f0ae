/*
 * Builds a screen with a banner slot above a cross-selling panel, inside a frame that can also
 * stack a full-screen interstitial on top. It then starts the banner, interstitial and
 * cross-selling connectors. The listeners given to the connectors swap views in and out of the
 * banner slot and the frame, and their refresh callbacks go through the UI thread. onDestroy stops
 * and disposes both ad connectors before the activity goes.
 */
package com.belsavio.paf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorrinex.crossselling.CrossSellingConnector;
import com.dorrinex.lib.adserver.AdServerBannerConnector;
import com.dorrinex.lib.adserver.AdServerInterstitialConnector;
import com.dorrinex.lib.adserver.core.BannerListener;
import com.dorrinex.lib.adserver.core.InterstitialListener;

public class MainActivity extends Activity {
	/**
	 * Root frame: child 0 is the content column, and child 1, when present, is the current
	 * interstitial, drawn over it because addView appends.
	 */
	private FrameLayout _screen;
	private FrameLayout _bannerSlot;
	/**
	 * The interstitial now in _screen, or null; kept so the next load or refresh removes the right
	 * view.
	 */
	private View _interstitial;
	
	private AdServerBannerConnector _bannerConnector;
	private AdServerInterstitialConnector _interstitialConnector;
	private CrossSellingConnector _crossSellingConnector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		_bannerSlot = new FrameLayout(this);
		content.addView(_bannerSlot);
		LinearLayout crossSelling = new LinearLayout(this);
		crossSelling.setOrientation(LinearLayout.VERTICAL);
		content.addView(crossSelling);
		
		_screen = new FrameLayout(this);
		_screen.addView(content);
		setContentView(_screen);
		
		_bannerConnector = new AdServerBannerConnector(this, "banner", new BannerListener() {
			
			@Override
			public void onRefresh() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						_bannerSlot.removeAllViews();
					}
				});
			}
			
			@Override
			public void onBannerLoaded(View banner) {
				// Clearing first keeps at most one banner in the slot when a new one replaces the
				// old.
				_bannerSlot.removeAllViews();
				_bannerSlot.addView(banner);
			}
		});
		
		_interstitialConnector = new AdServerInterstitialConnector(this, "interstitial", new InterstitialListener() {
			
			@Override
			public void onRefresh() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						_screen.removeView(_interstitial);
						_interstitial = null;
					}
				});
			}
			
			@Override
			public void onInterstitialLoaded(View interstitial) {
				// Removing the previous interstitial before adding the new one keeps a single
				// interstitial on top of the content.
				_screen.removeView(_interstitial);
				_interstitial = interstitial;
				_screen.addView(_interstitial);
			}
		});
		// Image the interstitial shows when its own image can't be loaded.
		_interstitialConnector.setDefaultDrawable(R.drawable.pub_background);
		
		_crossSellingConnector = new CrossSellingConnector(this, crossSelling);
		
		// Requests start only after the slot, the frame and every listener exist, because the
		// callbacks write into _bannerSlot and _screen.
		_bannerConnector.getBanner();
		_interstitialConnector.getInterstitial();
		_crossSellingConnector.init();
	}
	
	@Override
	protected void onDestroy() {
		_bannerConnector.stopBanner();
		_bannerConnector.dispose();
		_interstitialConnector.stopInterstitial();
		_interstitialConnector.dispose();
		
		super.onDestroy();
	}
}
