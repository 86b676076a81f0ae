/*
 * Loads an image banner from an array of ad parameters. It downloads the image and parses the two
 * colours on the calling thread, then fires the display pixel. It then builds the view on the UI
 * thread and hands it first to the listener, then to the connector. fetchImage and createView are
 * the hooks a subclass overrides to change what is downloaded and shown, and the static helpers
 * are shared with the interstitial.
 */
package com.dorrinex.lib.adserver.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.dorrinex.lib.adserver.AdServerBannerConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BannerBasic implements IBanner {
	
	@Override
	public String getType() {
		return "banner";
	}
	
	@Override
	public void load(final Activity activity, final AdServerBannerConnector connector, final BannerListener listener, final String[] params) throws IOException {
		// All network and parsing work comes before the UI post, so an IOException or a bad colour
		// string ends the load before the pixel is sent or any view is made.
		final Bitmap image = fetchImage(params[0]);
		final int bgcolor = Color.parseColor(params[5]);
		final int textcolor = Color.parseColor(params[6]);
		request(params[2]);
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				View banner = createView(activity, image, textcolor, params[8]);
				banner.setBackgroundColor(bgcolor);
				banner.setOnClickListener(onClick(activity, params[4], params[1]));
				
				listener.onBannerLoaded(banner);
				connector.onBannerLoaded();
			}
		});
	}
	
	protected Bitmap fetchImage(String image) throws IOException {
		return loadImage(image);
	}
	
	protected View createView(Activity activity, Bitmap image, int textcolor, String text) {
		ImageView iv = new ImageView(activity);
		iv.setImageBitmap(image);
		return iv;
	}
	
	static Bitmap loadImage(String image) throws IOException {
		InputStream in = new URL(image).openStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if(bitmap == null) {
				// decodeStream returns null for data it can't decode; turning that into an
				// IOException lets callers treat it like a failed download.
				throw new IOException("Not an image : "+image);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}
	
	// Tracking pixel and click counter : the answer is not read
	static void request(String url) {
		try {
			new URL(url).openStream().close();
		} catch (IOException e) {
			Log.e("NexoAd", "Request failed : "+url);
		}
	}
	
	static OnClickListener onClick(final Activity activity, final String clickcount, final String url) {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click counter is requested on its own thread because the click runs on the
				// UI thread, where Android forbids network access; the browser opens without
				// waiting for it.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						request(clickcount);
					}
				}).start();
				
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		};
	}
}
