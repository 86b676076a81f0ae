/*
 * A text-only banner: it skips the image download by returning null and shows params[8] centred in
 * a TextView in the ad's text colour. It reuses the base load flow for the background, pixel and
 * click.
 */
package com.dorrinex.lib.adserver.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerText extends BannerBasic {
	
	@Override
	public String getType() {
		return "text";
	}
	
	@Override
	protected Bitmap fetchImage(String image) {
		return null;
	}
	
	@Override
	protected View createView(Activity activity, Bitmap image, int textcolor, String text) {
		TextView tv = new TextView(activity);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		tv.setTextColor(textcolor);
		return tv;
	}
}
